/*
 * Renders the sales report body from loaded JSON. DLoad hands the element to the content block,
 * obj turns it into r, and the tiles, bars and table all read from r. The selected view is kept in
 * a MutableState that the caller owns and passes in. The segment switch writes that state, and the
 * bars and table read it again when the screen recomposes.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.moneyAzn
import com.google.gson.JsonElement

/**
 * Scroll content of the sales report: tile grid, view switch, bars and detail table.
 */
internal class SalesScreenSalesScreenClosure3x1(
    private val state: Loadable<JsonElement>,
    private val reload: () -> Unit,
    private val viewDelegate: MutableState<String>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Delegating to viewDelegate sends writes from onChange to the caller's state, so the
        // chosen view outlives this object.
        var view by viewDelegate
        DLoad(state, reload) { j ->
            val r = obj(j)
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                STiles(listOf(
                    wt("kpi_revenue") to moneyAzn(d(r, "total")),
                    wt("kpi_bills") to i(r, "bills").toString(),
                    wt("kpi_avg") to moneyAzn(d(r, "avg")),
                    wt("kpi_discounts") to moneyAzn(d(r, "discounts")),
                ))
                // The first value in each pair is the key stored in view and passed to bars and
                // salesTable; the second is the translated label.
                SSeg(listOf("items" to wt("rp_v_items"), "categories" to wt("rp_v_categories"),
                    "hours" to wt("rp_v_hours"), "weekdays" to wt("rp_v_weekdays"),
                    "employees" to wt("rp_v_employees"), "types" to wt("rp_v_types")),
                    current = view, onChange = { view = it })
                // If bars returns null or an empty list, no chart is drawn and the table appears
                // right after the switch.
                bars(view, r)?.takeIf { it.isNotEmpty() }?.let { SBars(it) }
                // The columns and rows are built again from view and r on every composition.
                val (cols, rows) = salesTable(view, r)
                // Keyed by view so the table is recreated when the view changes
                key(view) {
                    STable(cols, rows)
                }
                SHint(wt("rp_sales_hint"))
            }
        }
    }
}
