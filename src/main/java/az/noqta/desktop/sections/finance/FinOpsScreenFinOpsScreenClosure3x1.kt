/*
 * Builds the finance operations screen from one JSON payload. It sums operation amounts into
 * expense and income figures for a KPI row, then stacks cards for untagged operations, all
 * operations, recurring payments and budget articles. The scope, reload callback and confirm state
 * are passed to each child renderer that needs them. The untagged card and its tag-selection map
 * exist only while that list is non-empty.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DKpi
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonElement

import kotlinx.coroutines.CoroutineScope

/**
 * Usable directly as a composable lambda over a JsonElement; showNewRec reaches only the recurring
 * card's trailing slot.
 */
internal class FinOpsScreenFinOpsScreenClosure3x1(
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val confirm: MutableState<Triple<String, String, () -> Unit>?>,
    private val showNewRec: MutableState<Boolean>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    override fun invoke(json: JsonElement) {
        val o = json.obj()
        val arts = articles(o)
        val ops = o.os("ops")

        DScroll {

            // KPI strip
            val inc = ops.filter { it.s("kind") == "income" }.sumOf { it.d("amount") }
            // Anything whose kind is not exactly "income" counts as expense, so amounts 100
            // income, 40 expense and 10 with another kind give inc 100 and exp 50.
            val exp = ops.filter { it.s("kind") != "income" }.sumOf { it.d("amount") }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Equal weights split the row into three equal-width tiles.
                DKpi(wt("fin_t_expenses"), finMoney(exp), Modifier.weight(1f), valueColor = NQ.red)
                DKpi(wt("fin_t_income"), finMoney(inc), Modifier.weight(1f), valueColor = NQ.tealDark)
                DKpi(wt("fin_t_ops"), "${ops.size}", Modifier.weight(1f))
            }

            // untagged ops
            val untagged = o.os("untagged")
            // Because remember sits inside this branch, tagPick leaves composition when the list
            // empties and starts empty when untagged rows return.
            if (untagged.isNotEmpty()) {
                // Holds picked tag strings under Int keys, shared with the untagged card renderer.
                val tagPick = remember { mutableStateMapOf<Int, String>() }
                FinCard(
                    title = "${wt("fin_untagged")} (${untagged.size})",
                    subtitle = wt("fin_untagged_hint"),
                    content = { FinOpsScreenFinOpsScreenClosure3x1x1x2(untagged, arts, tagPick, scope, reload)(this) },
                )
            }

            // operations
            FinCard(
                title = wt("fin_ops"),
                content = { FinOpsScreenFinOpsScreenClosure3x1x1x3(ops, scope, reload, confirm)(this) },
            )

            // recurring payments
            val recs = o.os("recurring")
            // The card title shows the recurring count, and the trailing slot's renderer receives
            // showNewRec.
            FinCard(
                title = "${wt("fin_recurring")} (${recs.size})",
                subtitle = wt("fin_rec_hint"),
                trailing = { FinOpsScreenFinOpsScreenClosure3x1x1x4(showNewRec)(this) },
                content = {
                    FinTable(listOf(FinCol(wt("fin_c_article")), FinCol(wt("fin_amount"), 130.dp, true), FinCol(wt("fin_rec_day_label"), 120.dp),
                        FinCol(wt("fin_c_note")), FinCol("", 200.dp, true)), recs,
                        rowTint = FinOpsScreenFinOpsScreenClosure3x1x1x5x1x1, cell = { r, c -> FinOpsScreenFinOpsScreenClosure3x1x1x5x2(scope, reload, confirm)(r, c) })
                },
            )

            // budget articles
            FinCard(
                title = wt("fin_articles"),
                content = { FinOpsScreenFinOpsScreenClosure3x1x1x6(arts, scope, reload)(this) },
            )
        }
    }
}
