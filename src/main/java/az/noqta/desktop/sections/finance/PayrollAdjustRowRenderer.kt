/*
 * Draws one cell of the bonus/fine table, choosing what to show by column index. A row whose kind
 * is "fine" gets red kind text and a red amount with a minus sign. Any other kind is treated as a
 * bonus: black kind text and a green amount with a plus sign. Every column index from 6 upward
 * falls through to the delete button.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonObject

/**
 * Mükafat/cərimə cədvəlinin row renderer-i (`fine = r.kind == "fine"` +
 * delete DIconButton).
 */
internal class PayrollAdjustRowRenderer(private val delAdjust: MutableState<JsonObject?>) :
    ComposableBridge2(), @Composable (JsonObject, Int) -> Unit {
    @Composable
    override fun invoke(r: JsonObject, col: Int) {
        // This is computed once per call, so columns 2 and 3 always agree on whether the row is a
        // fine or a bonus.
        val fine = s(r, "kind") == "fine"
        when (col) {
            0 -> {
                FinText(finDDMM(s(r, "day")))
            }
            1 -> {
                FinText(s(r, "name"), bold = true)
            }
            2 -> {
                FinText(
                    wt(if (fine) "pr_fine" else "pr_bonus"),
                    if (fine) NQ.Red else NQ.Black,
                    false,
                    null)
            }
            3 -> {
                // The sign is the typographic minus character, not the ASCII hyphen. For a fine of
                // 50 the cell shows "−" followed by finMoney applied to 50.
                FinNum(
                    (if (fine) "−" else "+") + finMoney(d(r, "amount")),
                    if (fine) NQ.Red else NQ.Green,
                    false,
                    null)
            }
            4 -> {
                FinText(s(r, "note"), NQ.Text2, false, null)
            }
            5 -> {
                FinText(s(r, "by"), NQ.Gray, false, null)
            }
            else -> {
                // The click lambda is remembered with the row as key, so a new row object gets a
                // new handler that passes that row to setDelAdjust.
                DIconButton(
                    icon = Icons.Outlined.Delete,
                    tip = wt("fin_delete"),
                    tint = NQ.Red,
                    onClick = remember(r) { { setDelAdjust(delAdjust, r) } })
            }
        }
    }
}
