/*
 * Shows a tips report for a chosen period, with per-waiter tips and a tip pool split among
 * employees. Two loads fetch the waiter report and the pool for the branch. Both loads are keyed
 * on the branch, the period and a reload counter. The page body receives the state holders,
 * including the payout state. When that payout state is set, a payout sheet opens. A successful
 * payout increments the counter, so both reports are fetched again. The export button turns
 * whatever data has loaded into CSV sections.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.num
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * The waiter table has five columns. The first uses the default width and the other four are
 * numeric with fixed widths. The CSV rows in csv follow the same order: waiter, bills, cash, card,
 * total.
 */
internal fun waiterCols(): List<SCol> = listOf(
    SCol(wt("tips_col_waiter")),
    SCol(wt("tips_col_bills"), 90.dp, numeric = true),
    SCol(wt("tips_cash"), 130.dp, numeric = true),
    SCol(wt("tips_card_owed"), 150.dp, numeric = true),
    SCol(wt("tips_total"), 130.dp, numeric = true),
)

/**
 * The pool has seven columns. Their order must match both the cells built in poolCells and the
 * employee rows written in csv.
 */
internal fun poolCols(): List<SCol> = listOf(
    SCol(wt("tp_col_name"), width = 150.dp),
    SCol(wt("tp_col_role_w"), 90.dp, numeric = true),
    SCol(wt("tp_col_hours"), 80.dp, numeric = true),
    SCol(wt("tp_col_accrued"), 110.dp, numeric = true),
    SCol(wt("tp_col_kept"), 110.dp, numeric = true),
    SCol(wt("tp_col_paid"), 110.dp, numeric = true),
    SCol(wt("tp_col_balance"), 110.dp, numeric = true),
)

// Bir onluq rəqəmli format (Locale.US)
private fun h1(v: Double): String = "%.1f".format(Locale.US, v)

/**
 * Turns one pool employee object into seven cells, in the same order as poolCols. The weight gets
 * a "×" prefix and the hours are shown with one decimal.
 */
internal fun poolCells(e: JsonObject): List<SCell> {
    // The balance is read once and used for both the value and its colour.
    val bal = d(e, "balance")
    return listOf(
        SCell.t(s(e, "name")),
        SCell.n(d(e, "weight"), "×" + sNum(d(e, "weight"))),
        SCell.n(d(e, "hours"), h1(d(e, "hours"))),
        SCell.money(d(e, "accrued")),
        SCell.money(d(e, "cash_kept")),
        SCell.money(d(e, "paid")),
        SCell.money(bal, color = when {
            // A balance of 12.5 is coloured sPos, a balance of -3 is red, and 0.0 keeps the
            // default colour.
            bal > 0 -> sPos
            bal < 0 -> NQ.Red
            else -> null
        }, bold = true),
    )
}

// Bahşiş hesabatı: ofisantlar üzrə bahşişlər və bahşiş fondu
@Composable
fun TipsScreen(ctx: Ctx) {
    // The period starts at the Week preset. Picking another period changes the load keys.
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Week)) }
    // The holder is kept alongside the delegate so it can be passed to the page body.
    val reloadTickState = remember { mutableStateOf(0) }
    var reloadTick by reloadTickState
    // Holds the selected employee object and the initial payout method. Null means no sheet is
    // shown.
    val payoutState = remember { mutableStateOf<Pair<JsonObject, String>?>(null) }
    var payout by payoutState

    val q = mapOf("from" to period.fromString, "to" to period.toString)
    // The report reloads whenever the branch, the period or the counter changes. The same applies
    // to the pool load below, whose reload function is not kept.
    val (src, reload) = rememberLoad(ctx.branchId, period, reloadTick) { branchGet(ctx, "panel/tips-report", q) }
    val (poolSrc) = rememberLoad(ctx.branchId, period, reloadTick) { branchGet(ctx, "panel/tip-pool", q) }

    // These holders start empty or false, and the page body reads and changes them.
    val weights = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val showWeights = remember { mutableStateOf(false) }
    val showDays = remember { mutableStateOf(false) }
    val weightsSaving = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    DPage(
        wt("nav_tips"), sPeriodText(period),
        action = {
            DPeriodPicker(period) { period = it }
            DExportButton("tips", listOf(wt("nav_tips"), sPeriodText(period))) {
                // A load that has not finished gives null, and its CSV section is then left out.
                csv(src.loaded?.let { obj(it) }, poolSrc.loaded?.let { obj(it) })
            }
        },
    ) {
        DScroll(
            content = TipsScreenTipsScreenClosure4x1(
                src, reload, poolSrc, reloadTickState, showWeights, scope, weights, weightsSaving, payoutState, showDays,
            ),
        )
    }

    // The sheet is drawn after the page while payout is set. Dismissing or finishing clears it.
    payout?.let { (e, method0) ->
        PayoutSheet(ctx, e, method0) { ok ->
            payout = null
            // Only a confirmed payout bumps the counter, which refetches both reports.
            if (ok) reloadTick++
        }
    }
}

@Composable
private fun PayoutSheet(ctx: Ctx, e: JsonObject, method0: String, onDone: (Boolean) -> Unit) {
    // The amount starts as the employee's balance, formatted through sMoney2.
    var amount by remember { mutableStateOf(sMoney2(d(e, "balance"))) }
    val methodState = remember { mutableStateOf(method0) }
    var method by methodState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    val scope = rememberCoroutineScope()
    // Text that is empty or cannot be parsed counts as 0.0. Any value of zero or less disables
    // confirm.
    val v = num(amount) ?: 0.0

    // Confirm sets busy and clears the error before launching the request. The launched block gets
    // the state holders, so it sees the current method and can set the error and busy flags.
    DSheet(
        title = s(e, "name"),
        onDismiss = { onDone(false) },
        onConfirm = {
            busy = true; err = null
            scope.launch(block = TipsScreenPayoutSheetClosure2x1x1(ctx, e, v, onDone, methodState, errState, busyState))
        },
        confirmLabel = wt(if (method == "cash") "tp_pay_cash" else "tp_pay_salary"),
        width = 480.dp, loading = busy, canConfirm = v > 0, error = err,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            STile(wt("tp_col_balance"), moneyAzn(d(e, "balance")), Modifier.weight(1f))
            STile(wt("tp_col_hours"), h1(d(e, "hours")), Modifier.weight(1f))
        }
        DField(wt("cr_col_amount"), amount, { amount = it }, numeric = true)
        // Switching between cash and salary also changes the confirm label.
        SSeg(listOf("cash" to wt("tp_pay_cash"), "salary" to wt("tp_pay_salary")), method) { method = it }
    }
}

private fun csv(summary: JsonObject?, pool: JsonObject?): List<List<String>> {
    val secs = mutableListOf<SCsvSection>()
    // Writes one row per waiter, then a totals row whose bills column is empty.
    if (summary != null) {
        secs += SCsvSection(
            wt("nav_tips"),
            exportHeaders(waiterCols()),
            os(summary, "waiters").map { w ->
                listOf(s(w, "waiter"), i(w, "bills").toString(),
                    sMoney2(d(w, "cash")), sMoney2(d(w, "card")), sMoney2(d(w, "total")))
            } + listOf(
                listOf(wt("tips_total"), "", sMoney2(d(summary, "cash")),
                    sMoney2(d(summary, "card")), sMoney2(d(summary, "total"))),
            ),
        )
    }
    // The pool sections are written only when the pool object has at least one member.
    if (pool != null && pool.size() > 0) {
        secs += SCsvSection(
            wt("tp_title"), exportHeaders(poolCols()),
            os(pool, "employees").map { e ->
                listOf(s(e, "name"),
                    "×" + sNum(d(e, "weight")), h1(d(e, "hours")),
                    sMoney2(d(e, "accrued")), sMoney2(d(e, "cash_kept")),
                    sMoney2(d(e, "paid")), sMoney2(d(e, "balance")))
            },
        )
        // The day section has no headers. Each row holds the date, the pool amount and the shares
        // text.
        secs += SCsvSection(
            wt("tp_by_day"), emptyList(),
            os(pool, "days").map { day ->
                listOf(DDate.show(s(day, "day")), sMoney2(d(day, "pool")), dayText(day))
            },
        )
    }
    return sCsv(secs)
}

/**
 * An unassigned day gives a single fixed text. Otherwise the shares are joined with commas, and
 * hours of 7.5 appear as "7.5" before the unit text.
 */
internal fun dayText(day: JsonObject): String =
    if (b(day, "unassigned")) wt("tp_day_nobody")
    else os(day, "shares").joinToString(", ") { o ->
        "${s(o, "name")} ${h1(d(o, "hours"))}${wt("tp_h")} → ${moneyAzn(d(o, "share"))}"
    }
