/*
 * Renders the payroll page for the context's branch and a selectable period, fetching data from
 * "panel/payroll-get" through a reloadable load state. The page content and the dialogs below
 * share the same remembered holders (withhold map, open list, flags and targets), so the content
 * closure sets a flag or target and this function then shows the matching dialog. Each dialog's
 * completion path calls reload, which refetches; the new data retriggers the LaunchedEffect.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.rememberLoad
import com.google.gson.JsonObject

@Composable
fun PayrollScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    var period by remember { mutableStateOf(monthPeriod(0)) }
    // Remembered per branch id, so changing branch builds a new loader. The period is read when
    // the lambda runs, so each call sends the current period's bounds.
    val loader = remember(bid) {
        suspend {
            Api.get(
                "panel/payroll-get",
                mapOf(
                    "branch_id" to bid, "from" to period.fromString,
                    "to" to period.toString,
                ),
            )
        }
    }
    val (load, reload) = rememberLoad(period, load = loader)
    // Stays null until a load succeeds. The export button and every dialog check it before use.
    val d = load.loaded?.let { obj(it) }
    // Maps employee id to a withholding amount kept as text. It is rebuilt whenever the data
    // changes, so entries typed into it do not survive a reload.
    val withhold = remember { mutableStateMapOf<Int, String>() }
    val open = remember { mutableStateListOf<Int>() }
    val closing = remember { mutableStateOf(false) }
    val askClose = remember { mutableStateOf(false) }
    val showAdjust = remember { mutableStateOf(false) }
    // A sheet and line pair. While it is non-null, PaySheet is shown for that pair.
    val payTarget = remember { mutableStateOf<Pair<JsonObject, JsonObject>?>(null) }
    val delAdjust = remember { mutableStateOf<JsonObject?>(null) }
    // Prefill withholdings for indebted employees and open the only overlapping sheet.
    LaunchedEffect(d) {
        if (d == null) return@LaunchedEffect
        // Cleared first so employees who are no longer in debt lose their stale entry.
        withhold.clear()
        os(d, "lines").filter { d(it, "debt") > 0 }
            .forEach { withhold[i(it, "employee_id")] = money2(d(it, "withhold")) }
        val ov = os(d, "overlap").map { i(it, "id") }.toSet()
        val here = os(d, "sheets").filter { ov.contains(i(it, "id")) }
        // Acts only when exactly one overlapping sheet is in this period's list. With zero or
        // several, the open list is left as the user set it. The contains check keeps ids from
        // repeating.
        if (here.size == 1 && !open.contains(i(here[0], "id"))) open.add(i(here[0], "id"))
    }

    DPage(ctx.title, actions = {
        DPeriodPicker(period, { period = it })
        DButton(wt("pr_this_month"), onClick = { period = monthPeriod(0) })
        DButton(wt("pr_last_month"), onClick = { period = monthPeriod(-1) })
            val dd = d
            if (dd != null) DExportButton(
                "payroll", lineCols(false).map { it.title },
                { os(dd, "lines").map(::exportLine) },
            )
        },
        content = {
            DLoad(
                load, reload,
                PayrollScreenPayrollScreenClosure4x1(closing, askClose, withhold, showAdjust, delAdjust, open, payTarget),
            )
        },
    )
    if (askClose.value && d != null) DConfirm(
        wt("pr_close"), wt("pr_close_confirm"), wt("pr_close"),
        onDismiss = { askClose.value = false },
        onConfirm = {
            confirmClose(
                scope,
                askClose,
                closing,
                withhold,
                bid,
                d,
                reload
            )
        },
    )
    if (showAdjust.value && d != null) {
        // The adjustment date defaults to the earlier of the period end and today, so a
        // current-month period never suggests a future day. It falls back to today if parsing
        // fails.
        val today = DDate.ymd(DDate.today())
        AdjustSheet(
            payEmployees(d),
            DDate.parseYmd(minOf(s(d, "to"), today)) ?: DDate.today(),
            { showAdjust.value = false; reload() },
        )
    }
    // Clearing the target closes the sheet before the data reloads.
    payTarget.value?.let { (sh, l) ->
        PaySheet(sh, l) { payTarget.value = null; reload() }
    }
    // A non-null adjustment shows the delete confirmation. Dismissing it only clears the target.
    delAdjust.value?.let { adj ->
        DConfirm(
            wt("pr_adjust_title"), wt("pr_adjust_delete"), wt("fin_delete"),
            destructive = true, onDismiss = { delAdjust.value = null },
            onConfirm = { confirmDeleteAdjust(scope, delAdjust, adj, reload) },
        )
    }
}
