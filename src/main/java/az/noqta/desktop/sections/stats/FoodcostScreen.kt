/*
 * Builds the food-cost report screen, which loads per-ingredient rows for a period from the branch
 * report endpoint and turns them into table columns and cells. fcCols and fcRow must keep the same
 * column order for a given counts flag, because the export pairs the headers from one with the
 * cells from the other. Applying a pair of stock counts adds their ids to the request and hides
 * the period picker.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

// В режиме перечётов добавляются колонки начала, прихода и конца.
internal fun fcCols(counts: Boolean): List<SCol> = buildList {
    // Only the ingredient column is flexible, so counts mode yields 10 columns and the plain mode
    // yields 7.
    add(SCol(wt("rp_ingredient"), flex = 2f, minW = 190.dp))
    if (counts) {
        add(SCol(wt("rp_fc_start"), right = true))
        add(SCol(wt("rp_fc_in"), right = true))
        add(SCol(wt("rp_fc_end"), right = true))
    }
    add(SCol(wt("rp_fc_sales"), right = true))
    add(SCol(wt("rp_fc_waste"), right = true))
    add(SCol(wt("rp_fc_theory_q"), right = true))
    add(SCol(wt("rp_fc_fact_q"), right = true))
    add(SCol(wt("rp_fc_diff_q"), right = true, minW = 130.dp))
    add(SCol(wt("rp_fc_diff"), right = true, minW = 110.dp))
}

/**
 * Values are shown to three decimals, and an absent key still carries a numeric value of 0.0
 * behind the dash.
 */
private fun fcCell(r: JsonObject, k: String) =
    // Нет ключа — «—», не «0».
    if (r.has(k)) SCell.n(d(r, k), sNum(d(r, k), 3))
    else SCell.n(0.0, "—")

/**
 * The cell order mirrors fcCols for the same counts flag, and any mismatch would put values under
 * the wrong headers.
 */
internal fun fcRow(r: JsonObject, counts: Boolean): List<SCell> = buildList {
    add(SCell.t(s(r, "name"), sub = sn(r, "unit")))
    if (counts) {
        add(fcCell(r, "start")); add(fcCell(r, "in")); add(fcCell(r, "end"))
    }
    val diff = d(r, "diff"); val dv = d(r, "diff_v")
    add(fcCell(r, "sales")); add(fcCell(r, "waste"))
    add(fcCell(r, "theory")); add(fcCell(r, "fact"))
    // The quantity difference gets a tone only beyond ±0.0005, so 0.0003 stays neutral while 0.001
    // gets SNeg. The percent part appears only when diff_pct is present, with a plus sign when it
    // is positive.
    add(SCell.n(diff, sSigned(diff) + if (present(r, "diff_pct"))
        " (${(if (d(r, "diff_pct") > 0) "+" else "")}${sNum(d(r, "diff_pct"))}%)" else "",
        tone = if (diff > 5e-4) SNeg else if (diff < -5e-4) SPos else null))
    // The money difference uses a wider threshold of ±0.004, so 0.003 stays untoned.
    add(SCell.n(dv, sSignedMoney(dv), tone = if (dv > 4e-3) SNeg else if (dv < -4e-3) SPos else null))
}

@Composable
fun FoodcostScreen(ctx: Ctx) {
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Month)) }
    val appliedState = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var applied by appliedState
    val pickAState = remember { mutableStateOf(0) }
    var pickA by pickAState
    val pickBState = remember { mutableStateOf(0) }
    var pickB by pickBState
    // The load reruns when the branch, period or applied pair changes, and a and b are sent only
    // once a pair is applied.
    val (load, reload) = rememberLoad(ctx.branchId, period, applied) {
        val q = mutableMapOf<String, Any>("from" to period.fromString, "to" to period.toString)
        applied?.let { q["a"] = it.first; q["b"] = it.second }
        branchGet(ctx, "panel/report-foodcost", q)
    }
    // После загрузки подставляем перечёты по умолчанию, если выбор пуст или устарел.
    LaunchedEffect(load.loaded) {
        load.loaded?.let { obj(it) }?.let { os(it, "counts") }?.let {
            if (it.size >= 2) {
                val ids = it.map { c -> i(c, "id") }
                // B falls back to the applied second id or the first count, and A to the applied
                // first id or the second count. With fewer than two counts, both picks stay
                // unchanged.
                if (pickB == 0 || pickB !in ids) pickB = applied?.second ?: ids[0]
                if (pickA == 0 || pickA !in ids) pickA = applied?.first ?: ids[1]
            }
        }
    }
    val d = load.loaded?.let { obj(it) }
    DPage(wt("nav_foodcost"), wt("rp_fc_lead"),
        actions = {
            if (applied == null) {
                DPeriodPicker(period) { period = it }
                SQuick90 { period = it }
            }
            d?.let {
                val counts = s(it, "mode") == "counts"
                DExportButton("foodcost", exportHeaders(fcCols(counts))) {
                    exportRows(fcCols(counts), os(it, "rows").map { r -> fcRow(r, counts) })
                }
            }
        }) {
        // The state holders are passed instead of plain values so the content can change the picks
        // and the applied pair, which reloads the report.
        DScroll(content = FoodcostScreenFoodcostScreenClosure4x1(load, reload, pickAState, pickBState, appliedState))
    }
}
