/*
 * Renders one row per untagged op inside a card column: a summary line, an expense article picker
 * and a tag button, then a divider. Picker choices live in the shared tagPick map keyed by the
 * op's id, so they survive recomposition. The tag action is launched in scope and receives that
 * same map along with reload.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lists untagged ops, each with an article picker and a tag button. */
internal class FinOpsScreenFinOpsScreenClosure3x1x1x2(
    private val untagged: List<JsonObject>,
    private val arts: List<FinArticle>,
    private val tagPick: SnapshotStateMap<Int, String>,
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column {
            untagged.forEach { m ->
                Row(
                    Modifier.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Joins the date, amount, reason and author with a middle dot and drops any
                    // empty parts. A blank reason becomes an em dash, so it is never dropped.
                    Text(
                        listOf(
                            DDate.show(s(m, "at"), true),
                            finMoney(d(m, "amount")),
                            s(m, "reason").ifBlank { "\u2014" },
                            s(m, "by"),
                        ).filter(String::isNotEmpty).joinToString(" \u00b7 "),
                        Modifier.weight(1f),
                        style = inter(13.sp, color = NQ.black),
                    )
                    // An op with no entry in tagPick shows an empty selection, and each change
                    // writes the picked value under that op's id.
                    DPicker("", articleOptions(arts, "expense"), tagPick[i(m, "id")] ?: "", onChange = { tagPick[i(m, "id")] = it }, width = 220.dp)
                    DButton(wt("fin_tag"), kind = BtnKind.Teal) {
                        // Passes the map itself rather than the current pick into the launched
                        // block, together with the op and reload.
                        scope.launch(block = FinOpsScreenFinOpsScreenClosure3x1x1x2x1x1x1x4x1x1(m, tagPick, reload))
                    }
                }
                // Every row, including the last, is followed by a divider.
                HorizontalDivider(color = NQ.border)
            }
        }
    }
}
