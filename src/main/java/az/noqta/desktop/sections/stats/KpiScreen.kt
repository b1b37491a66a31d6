/*
 * Builds the staff KPI report screen. A reload fetches per-employee rows for the chosen branch and
 * period, and each row becomes a fixed list of table cells. The same column and row builders feed
 * both the on-screen table and the export, so both show the same cells.
 */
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
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import java.util.Locale

/**
 * Column order must match the cell order produced by kpiRow, because cells are matched to columns
 * by position.
 */
internal fun kpiCols(): List<SCol> = listOf(
    SCol(wt("timesheet_col_employee"), w = 170.dp, fill = 2f),
    SCol(wt("pr_c_hours"), num = true, w = 60.dp),
    SCol(wt("kpi_shifts"), num = true, w = 55.dp),
    SCol(wt("kpi_late"), num = true, w = 80.dp),
    SCol(wt("kpi_bills"), num = true, w = 60.dp),
    SCol(wt("kpi_revenue"), num = true, w = 95.dp),
    SCol(wt("kpi_avg"), num = true, w = 85.dp),
    SCol(wt("kpi_items"), num = true, w = 75.dp),
    SCol(wt("kpi_per_hour"), num = true, w = 85.dp),
    SCol(wt("kpi_discounts"), num = true, w = 85.dp),
    SCol(wt("kpi_cancels"), num = true, w = 100.dp),
    SCol(wt("kpi_tips"), num = true, w = 80.dp),
    SCol(wt("kpi_dishes"), num = true, w = 75.dp),
    SCol(wt("kpi_cook_min"), num = true, w = 60.dp),
)

/**
 * Each numeric cell pairs a raw number with its display text, and zero values are shown as a dash
 * instead of "0".
 */
internal fun kpiRow(r: JsonObject): List<SCell> {
    val dash = "—"
    // Money cell; zero is shown as a dash
    fun money(v: Double) = SCell.n(v, if (v != 0.0) moneyAzn(v) else dash)
    // With late = 2 and noshow = 1, the label is "2 / 1" plus the short no-show word. With late =
    // 0 and noshow = 3, it is "0 / 3 …". When both are 0, it is a dash.
    val late = i(r, "late"); val noshow = i(r, "no_show")
    val lateLabel =
        if (late > 0 || noshow > 0) "$late" + (if (noshow > 0) " / $noshow ${wt("kpi_no_show_short")}" else "") else dash
    return listOf(
        SCell.t(s(r, "name"), secondary = sn(r, "position")),
        SCell.n(d(r, "hours"), if (d(r, "hours") != 0.0) String.format(Locale.US, "%.2f", d(r, "hours")) else dash),
        SCell.n(d(r, "shifts"), if (i(r, "shifts") != 0) "${i(r, "shifts")}" else dash),
        // Late / no-show count is highlighted only when non-zero
        SCell.n((late + noshow).toDouble(), lateLabel, tone = if (late > 0 || noshow > 0) sNeg else null),
        SCell.n(d(r, "bills"), if (i(r, "bills") != 0) "${i(r, "bills")}" else dash),
        money(d(r, "revenue")),
        money(d(r, "avg_check")),
        SCell.n(d(r, "items_per_bill"), if (d(r, "items_per_bill") != 0.0) sNum(d(r, "items_per_bill")) else dash),
        money(d(r, "per_hour")),
        money(d(r, "discounts")),
        SCell.n(d(r, "cancel_sum"), if (i(r, "cancels") != 0) "${i(r, "cancels")} · ${moneyAzn(d(r, "cancel_sum"))}" else dash,
            tone = if (i(r, "cancels") != 0) sNeg else null),
        money(d(r, "tips")),
        SCell.n(d(r, "dishes"), if (i(r, "dishes") != 0) "${i(r, "dishes")}" else dash),
        SCell.n(d(r, "cook_avg_min"), if (d(r, "cook_avg_min") != 0.0) String.format(Locale.US, "%.1f", d(r, "cook_avg_min")) else dash)
    )
}

@Composable
fun KpiScreen(ctx: Ctx) {
    // The default period is the current month preset. Replacing the period changes one of the load
    // keys below.
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Month)) }
    // The load is keyed on the branch id and the period, and the fetch sends the period bounds as
    // from/to strings.
    val (st, reload) = rememberLoad(ctx.branchId, period) {
        branchGet(ctx, "panel/staff-kpi", mapOf("from" to period.fromString, "to" to period.toString))
    }
    DPage(wt("nav_staff_kpi"), subtitle = wt("kpi_lead"), actions = {
        DPeriodPicker(period) { period = it }
        SQuick90(periodSet = { period = it })
        val kpiHeaders = exportHeaders(kpiCols())
        DExportButton(
            "staff-kpi",
            kpiHeaders,
            {
                val cols = kpiCols()
                // If nothing has loaded yet, or the "rows" field is missing, the export gets an
                // empty row list.
                val rowsArr = st.loaded?.let { obj(it) }?.let { os(it, "rows") }
                exportRows(cols, rowsArr?.map { kpiRow(it) } ?: emptyList())
            },
        )
    }) {
        DScroll { DLoad(st, reload) { j -> STable(kpiCols(), os(obj(j), "rows").map { kpiRow(it) }) } }
    }
}
