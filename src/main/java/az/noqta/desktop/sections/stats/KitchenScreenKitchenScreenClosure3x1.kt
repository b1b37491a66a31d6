/*
 * Renders the loaded kitchen stats JSON inside a column scope, with DLoad taking the state and
 * reload callback and passing the loaded element to the body. The tiles always show; the rest
 * depends on the count field. The tab state is shared with the segmented selector and decides
 * which group table is drawn. A click on a slowest-orders row writes that order's id into open.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

import com.google.gson.JsonElement

/**
 * Scrollable body of the kitchen stats screen: summary tiles, then either an
 * empty card or the auto-close hint, the group selector with its table and
 * the slowest orders table (clicking a row opens that order).
 */
internal class KitchenScreenKitchenScreenClosure3x1(
    private val state: Loadable<JsonElement>,
    private val reload: () -> Unit,
    private val tab: MutableState<String>,
    private val open: MutableState<String?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DLoad(state, reload) { j ->
            val d = j.obj()
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The tiles still render when count is zero, so the count tile shows 0 beside the
                // time and percent tiles.
                STiles(
                    listOf(
                        wt("kr_lines") to d.i("count").toString(),
                        wt("kr_avg") to sMMSS(d.d("avg")),
                        wt("kr_median") to sMMSS(d.d("median")),
                        wt("kr_over") to pctOf(d, "over_pct"),
                        wt("kr_order_avg") to sMMSS(d.d("order_avg"))
                    )
                )
                // A count of zero replaces every table with the shared empty-card content.
                if (d.i("count") == 0) {
                    SCard(content = KitchenScreenSingletons.emptyCardContent)
                } else {
                    // The auto count is passed as the format argument of the note, and the note
                    // appears only when it is positive.
                    if (d.i("auto") > 0) SHint(wt("kr_auto_note", d.i("auto")))
                    val sel = tab
                    SSeg(kGroups.map { it.first to wt(it.second) },
                        sel.value,
                        remember { { v: String -> sel.value = v } })
                    // tab.value must match the first element of some kGroups pair, or first throws
                    // NoSuchElementException.
                    val sk = kGroups.first { it.first == sel.value }
                    SCard(wt(sk.second)) {
                        // Keyed by the selected group so the table is recreated on switch
                        key(sel.value) {
                            // The rows come from the payload array stored under the same key as
                            // the selected group.
                            STable(
                                groupCols(sel.value),
                                groupRows(sel.value, d.os(sel.value)),
                                flag = false
                            )
                        }
                    }
                    val slow = d.os("slowest")
                    SCard(wt("kr_slowest")) {
                        STable(
                            slowCols(),
                            slow.map { it.slowCells() },
                            onRowClick = remember(slow) { { idx: Int -> open.value = slow[idx].i("order_id").toString() } },
                            flag = false)
                    }
                }
            }
        }
    }
}
