/*
 * Renders a branch stock report that fetches stock rows and count records for a chosen usage
 * window, then filters, sorts and exports them. StockReportScreen owns the days, view, sort and
 * direction state. Changing days re-runs the load, while view and sort only rebuild rows from the
 * data already loaded. The state holders are handed to StockReportContent so it can switch views
 * and sort columns, and SSortHeader and RCell supply the header and cells for its table.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSortHeader
import az.noqta.desktop.ui.kit.Inter
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import java.util.Locale

/**
 * Wraps DSortHeader with black as the active column color and passes the column index, direction
 * and sort callback through unchanged.
 */
@Composable
fun SSortHeader(cols: List<Col>, sort: Int, asc: Boolean, onSort: (Int) -> Unit) {
    DSortHeader(cols, sort, asc, onSort, activeColor = NQ.black)
}

// Stok raportu — /panel/report-stock: ehtiyat, günlük sərf, qalan günlər və sayım tarixçəsi.
@Composable
fun StockReportScreen(ctx: Ctx) {
    // Without a positive branch id, the screen shows only the no-branch notice and returns before
    // any state or request is created.
    if (ctx.branchId <= 0) { SNoBranch(wt("nav_stock_rep")); return }
    rememberStockInfo()
    // days is the key of rememberLoad below, so picking another window refetches the report; view,
    // sort and asc only change the client-side filtering and ordering.
    var days by remember { mutableStateOf(30) }
    val viewState = remember { mutableStateOf("all") }
    var view by viewState // all | soon | dead | counts
    // Sort index 3 has no branch of its own below and falls to the else case, so the default
    // ordering is by value, descending because asc starts false.
    val sortState = remember { mutableStateOf(3) }
    var sort by sortState
    val ascState = remember { mutableStateOf(false) }
    var asc by ascState
    val (state, reload) = rememberLoad(days) {
        Api.get("panel/report-stock", mapOf("branch_id" to ctx.branchId, "days" to days))
    }
    val d: JsonObject? = state.loaded?.obj()
    val all = (d?.os("rows") ?: emptyList()).map { o ->
        RepRow(o.i("id"), o.s("name"), o.s("unit"), o.d("qty"), o.d("price"), o.d("value"), o.d("daily"), o.dn("days_left"), o.s("last"), o.b("dead"))
    }
    // "soon": 7 gün və ya daha az qalan mallar.
    val f = all.filter {
        // Any view other than "all" and "dead" keeps only rows whose daysLeft is at most 7, and
        // drops rows with a null daysLeft. This also applies to "counts", whose export uses count
        // records instead.
        view == "all" || (if (view == "dead") it.dead else (it.daysLeft?.let { x -> x <= 7.0 } ?: false))
    }
    val cmp: Comparator<RepRow> = when (sort) {
        0 -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
        1 -> compareBy { it.qty }
        2 -> compareBy { it.price }
        4 -> compareBy { it.daily }
        // A null daysLeft sorts as Double.MAX_VALUE, so items without an estimate come last when
        // ascending and first when descending.
        5 -> compareBy { it.daysLeft ?: Double.MAX_VALUE }
        6 -> compareBy { it.last }
        else -> compareBy { it.value }
    }
    // "soon" görünüşündə susmaya görə sıralama: ən tez bitənlər əvvəl.
    val rows = if (view == "soon" && sort == 3 && !asc) f.sortedBy { it.daysLeft ?: Double.MAX_VALUE }
    else f.sortedWith(if (asc) cmp else cmp.reversed())
    val counts = d?.os("counts") ?: emptyList()

    // Uses one decimal and the US locale so the separator is a dot; for example 3.46 becomes
    // "3.5", and null gives a dash.
    fun dl(x: Double?): String = x?.let { "%.1f".format(Locale.US, it) } ?: "—"

    DPage(wt("nav_stock_rep"), wt("rp_stock_lead"), action = {
        DPicker("", listOf(7, 14, 30, 60, 90).map { it to wt("rp_st_usage_days", it) }, days, { days = it }, width = 230.dp)
        if (view == "counts") {
            // In the counts view, the export has one line per count record, labelled with its time
            // and number, instead of the item rows.
            DExportButton("stock-report", listOf(
                wt("pr_day"), wt("rp_st_lines"), wt("rp_st_shortage"),
                wt("rp_st_surplus"), wt("rp_st_net")
            )) {
                counts.map {
                    listOf("${it.s("at")} · №${it.i("id")}", "${it.i("lines")}", SF.f2(it.d("shortage")), SF.f2(it.d("surplus")), SF.f2(it.d("net")))
                }
            }
        } else {
            DExportButton("stock-report", listOf(
                wt("rp_ingredient"), wt("rp_st_qty"), wt("ingredient_unit_label"),
                wt("rp_st_price"), wt("rp_st_value"), wt("rp_st_daily"),
                wt("rp_st_days_left"), wt("rp_st_last")
            )) {
                // Exports the rows as currently filtered and sorted, so the file follows the table
                // order; a null daysLeft becomes an empty cell rather than the dash that dl
                // produces.
                rows.map {
                    listOf(it.name, SF.q(it.qty), it.unit,
                        SF.q4(it.price), SF.f2(it.value),
                        SF.q(it.daily), it.daysLeft?.let { x -> "%.1f".format(Locale.US, x) } ?: "", it.last)
                }
            }
        }
    }) {
        DLoad(state, reload) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Passing the state holders rather than their values lets the content change the
                // view, sort and direction and recompose this screen; a missing response becomes
                // an empty JsonObject.
                StockReportContent(counts, rows, d ?: JsonObject(), viewState, sortState, ascState, ::dl)
            }
        }
    }
}

/**
 * A table cell that takes weight w of the row width, clips its text to one line with an ellipsis,
 * and aligns to the end edge when end is true.
 */
@Composable
internal fun RowScope.RCell(t: String, w: Float, end: Boolean = false, color: Color = NQ.black) {
    Text(t, Modifier.weight(w), textAlign = if (end) TextAlign.End else TextAlign.Start, overflow = TextOverflow.Ellipsis, maxLines = 1, style = inter(13.sp, color = color))
}

/** The route table's name for the stock report screen. */
@Composable
fun StockRepScreen(ctx: Ctx) = StockReportScreen(ctx)
