package az.noqta.desktop.sections.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import java.util.Locale

/**
 * Formats a value as a money cell by passing it straight to SCell.money.
 */
private fun salesMoney(v: Double) = SCell.money(v)
/**
 * Builds a numeric cell that keeps the raw quantity and shows it as the text from sNum.
 */
private fun salesQty(v: Double) = SCell.n(v, sNum(v))
/**
 * Same as salesQty, with a percent sign appended to the shown text, so 12.5 shows as sNum(12.5)
 * followed by "%".
 */
private fun salesPercent(v: Double) = SCell.n(v, sNum(v) + "%")

/**
 * Returns the bar series for the chart of the given view, or null for any other view, such as
 * types, employees or items, so callers can skip the chart there.
 */
internal fun bars(view: String, d: JsonObject): List<SBar>? = when (view) {
    "categories" -> os(d, "categories")
        .map { SBar(s(it, "name").take(10), d(it, "revenue"), moneyAzn(d(it, "revenue")) + " · " + sNum(d(it, "share")) + "%") }
    "hours" -> os(d, "hours").filter { i(it, "bills") > 0 }
        .map { SBar(formatHour(i(it, "hour")), d(it, "revenue"), moneyAzn(d(it, "revenue")) + " · " + i(it, "bills")) }
    "weekdays" -> os(d, "weekdays")
        .map { SBar(formatWeekday(i(it, "dow")), d(it, "per_day"), moneyAzn(d(it, "per_day")) + " / " + wt("rp_per_day")) }
    else -> null
}

/**
 * Locale.US fixes the digits whatever the system locale, so hour 9 gives "09:00".
 */
private fun formatHour(h: Int): String = String.format(Locale.US, "%02d:00", h)

/**
 * Looks up the weekday label under the key "rp_dow" plus the number, so 3 uses "rp_dow3"; numbers
 * outside 1..7 show as plain digits, so 0 shows as "0".
 */
private fun formatWeekday(d: Int): String = if (d in 1..7) wt("rp_dow$d") else d.toString()

/**
 * Falls back to the raw type when wt hands back the key unchanged, so "dine" shows as "dine" if
 * "order_type_dine" yields only "order_type_dine".
 */
private fun typeName(t: String): String { val k = "order_type_$t"; return wt(k).let { if (it == k) t else it } }

/**
 * Gives the column list and the matching cell rows for a view; each row must have as many cells as
 * there are columns.
 */
internal fun salesTable(view: String, d: JsonObject): Pair<List<SCol>, List<List<SCell>>> = when (view) {
    "categories" -> {
        val cols = listOf(
            SCol(wt("rp_category"), w = 200.dp, grow = 2f),
            SCol(wt("rp_qty"), numeric = true),
            SCol(wt("kpi_revenue"), w = 110.dp, numeric = true),
            SCol(wt("rp_share"), numeric = true),
        )
        // Each category row keeps the same field order as the columns above: name, qty, revenue,
        // share.
        val rows = os(d, "categories")
            .map { r -> listOf(SCell.t(s(r, "name")), salesQty(d(r, "qty")), salesMoney(d(r, "revenue")), salesPercent(d(r, "share"))) }
        cols to rows
    }
    "weekdays" -> {
        val cols = listOf(
            SCol(wt("rp_weekday"), w = 120.dp, grow = 2f),
            SCol(wt("rp_days"), numeric = true),
            SCol(wt("kpi_bills"), numeric = true),
            SCol(wt("kpi_revenue"), w = 110.dp, numeric = true),
            SCol(wt("rp_per_day"), w = 110.dp, numeric = true),
            SCol(wt("kpi_avg"), w = 100.dp, numeric = true),
        )
        // The weekday label cell also carries the raw dow number as its second value, next to the
        // localized text.
        val rows = os(d, "weekdays")
            .map { r -> listOf(SCell.tn(formatWeekday(i(r, "dow")), d(r, "dow")), SCell.int(i(r, "days")), SCell.int(i(r, "bills")), salesMoney(d(r, "revenue")), salesMoney(d(r, "per_day")), salesMoney(d(r, "avg"))) }
        cols to rows
    }
    "hours" -> {
        val cols = listOf(
            SCol(wt("rp_hour"), w = 140.dp, grow = 2f),
            SCol(wt("kpi_bills"), numeric = true),
            SCol(wt("kpi_revenue"), w = 110.dp, numeric = true),
            SCol(wt("kpi_avg"), w = 100.dp, numeric = true),
        )
        // Hours with no bills are dropped, as in the bars for this view; the label spans one hour,
        // so hour 23 reads "23:00–24:00".
        val rows = os(d, "hours").filter { i(it, "bills") > 0 }
            .map { r -> listOf(SCell.tn(formatHour(i(r, "hour")) + "–" + formatHour(i(r, "hour") + 1), d(r, "hour")), SCell.int(i(r, "bills")), salesMoney(d(r, "revenue")), salesMoney(d(r, "avg"))) }
        cols to rows
    }
    "types" -> {
        val cols = listOf(
            SCol(wt("rp_type"), w = 160.dp, grow = 2f),
            SCol(wt("kpi_bills"), numeric = true),
            SCol(wt("kpi_revenue"), w = 110.dp, numeric = true),
            SCol(wt("kpi_avg"), w = 100.dp, numeric = true),
        )
        // The type label goes through typeName, so unknown types still show their raw code.
        val rows = os(d, "types")
            .map { r -> listOf(SCell.t(typeName(s(r, "type"))), SCell.int(i(r, "bills")), salesMoney(d(r, "revenue")), salesMoney(d(r, "avg"))) }
        cols to rows
    }
    "employees" -> {
        val cols = listOf(
            SCol(wt("timesheet_col_employee"), w = 180.dp, grow = 2f),
            SCol(wt("kpi_bills"), numeric = true),
            SCol(wt("kpi_revenue"), w = 110.dp, numeric = true),
            SCol(wt("rp_share"), numeric = true),
            SCol(wt("kpi_avg"), w = 100.dp, numeric = true),
            SCol(wt("rp_qty"), numeric = true),
        )
        // The last column reads the "items" field under the qty header.
        val rows = os(d, "employees")
            .map { r -> listOf(SCell.t(s(r, "name")), SCell.int(i(r, "bills")), salesMoney(d(r, "revenue")), salesPercent(d(r, "share")), salesMoney(d(r, "avg")), salesQty(d(r, "items"))) }
        cols to rows
    }
    else -> {
        // Any view not matched above, including the default "items", lands here.
        val cols = listOf(
            SCol(wt("rp_item"), w = 200.dp, grow = 2f),
            SCol(wt("rp_category"), w = 150.dp, grow = 1.3f),
            SCol(wt("rp_qty"), numeric = true),
            SCol(wt("kpi_revenue"), w = 110.dp, numeric = true),
            SCol(wt("rp_share"), numeric = true),
            SCol(wt("rp_avg_price"), w = 100.dp, numeric = true),
        )
        val rows = os(d, "items")
            .map { r -> listOf(SCell.t(s(r, "title")), SCell.t(s(r, "cat")), salesQty(d(r, "qty")), salesMoney(d(r, "revenue")), salesPercent(d(r, "share")), salesMoney(d(r, "avg_price"))) }
        cols to rows
    }
}

@Composable
fun SalesScreen(ctx: Ctx) {
    // Starts on the Month preset; picking a new period changes a load key and triggers a new
    // fetch.
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Month)) }
    // Kept as a MutableState, not only delegated, so the page content can switch the view through
    // viewState.
    val viewState = remember { mutableStateOf("items") }
    val view by viewState
    // The load is keyed on branch and period only; switching the view re-slices the same response
    // without a new request.
    val (state, reload) = rememberLoad(ctx.branchId, period) {
        branchGet(ctx, "panel/report-sales", mapOf("from" to period.fromString, "to" to period.toString))
    }
    // Stays null until the load succeeds, which hides the export button.
    val d = state.loaded?.obj()

    DPage(
        title = wt("nav_sales_rep"),
        subtitle = wt("rp_sales_lead"),
        actions = {
            DPeriodPicker(period) { period = it }
            SQuick90 { period = it }
            d?.let { body ->
                val t = salesTable(view, body)
                // The export is rebuilt from the current view, so the file is named by view, for
                // example "sales-items".
                DExportButton("sales-$view", exportHeaders(t.first), { exportRows(t.first, t.second) })
            }
        },
    ) {
    // The content gets the load state, the reload action and the view state to render and switch
    // views.
    DScroll { SalesScreenSalesScreenClosure3x1(state, reload, viewState).invoke(this) }
    }
}
