/*
 * Renders one cell of a recurring-template row, with the column index c choosing the content.
 * Columns 0 to 3 show name, signed amount, day and note, and any other index shows the row
 * actions. Both actions post to panel/fin-rec-save inside the given scope and call reload only
 * when the post returns true, and deletion first goes through confirmState.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cell renderer for recurring templates; [c] is the column index,
 * anything past the note column renders the row actions.
 */
internal class FinOpsScreenFinOpsScreenClosure3x1x1x5x2(
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val confirmState: MutableState<Triple<String, String, () -> Unit>?>,
) : ComposableBridge2(), @Composable (JsonObject, Int) -> Unit {

    @Composable
    override fun invoke(r: JsonObject, c: Int) {
        val active = b(r, "active")
        val tp = s(r, "kind")
        // Only kind "income" counts as inflow; every other kind, blank included, is shown as an
        // outflow.
        val inflow = tp == "income"
        when (c) {
            // Paused rows get gray text plus a wt("fin_rec_paused") subline; active rows have no
            // subline.
            0 -> FinText(
                s(r, "article_name"),
                if (active) NQ.black else NQ.gray,
                sub = if (active) null else wt(
                    "fin_rec_paused"
                ),
            )
            // For example an income amount gets a leading "+" in green, and any other kind gets a
            // "−" sign in red.
            1 -> FinNum("${if (inflow) "+" else "−"}${finMoney(d(r, "amount"))}", if (inflow) NQ.green else NQ.red)
            2 -> FinText(wt("fin_rec_day", i(r, "day")))
            // A blank note shows "—" so the cell is never empty.
            3 -> FinText(s(r, "note").ifBlank { "—" }, NQ.text2)
            else -> Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DButton(
                    label = if (active) wt("fin_rec_pause") else wt("fin_rec_resume"),
                    onClick = {
                        scope.launch {
                            // Sends the opposite of the current flag: "0" pauses an active row,
                            // "1" resumes a paused one.
                            val resp = finPost("panel/fin-rec-save", mapOf("id" to i(r, "id"), "active" to (if (active) "0" else "1")))
                            // When the post returns false nothing reloads, so the row keeps its
                            // old state.
                            if (resp) reload()
                        }
                    },
                )
                // Clicking only stores a title, message and callback in confirmState; the delete
                // post runs only when that callback is invoked.
                DIconButton(
                    icon = Icons.Outlined.Delete,
                    contentDescription = wt("fin_delete"),
                    tint = NQ.red,
                    onClick = {
                        confirmState.value = Triple(
                            wt("fin_recurring"),
                            wt("fin_rec_delete_confirm"),
                            {
                                scope.launch {
                                    // Same endpoint as the toggle, but with delete set to "1"
                                    // instead of an active value.
                                    val resp = finPost("panel/fin-rec-save", mapOf("id" to i(r, "id"), "delete" to "1"))
                                    if (resp) reload()
                                }
                            },
                        )
                    },
                )
            }
        }
    }
}
