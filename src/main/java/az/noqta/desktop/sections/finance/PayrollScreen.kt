/*
 * Supplies the pieces of a payroll screen: month periods, employee parsing from a JSON response,
 * column lists for payroll lines, composables for closed sheets, adjustments and payments, and the
 * actions those composables call. Each form keeps its values in remembered MutableState holders
 * and passes the holders to an action such as saveAdjustment or submitPay. The action sets busy,
 * clears the error and then launches a coroutine block that receives the same holders. LinesTable
 * reads columns from lineCols with the same sheet flag it uses to pick cells, so the column count
 * matches the cell indexes. The file ends with column tables and formatters for order and booking
 * grids, including the Split math that divides an order between waiter and restaurant.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.num
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.Locale

// First to last day of the month shifted by delta from the current one.
internal fun monthPeriod(delta: Long): DPeriod {
    // Anchoring on day one keeps plusMonths from clamping. From the 31st of March, a delta of -1
    // still lands on the first of February.
    val firstOfVisible = DDate.today().withDayOfMonth(1)
    val first = firstOfVisible.plusMonths(delta)
    val nextFirst = first.plusMonths(1)
    // The day before the next month's first is always the last day, so the period ends on the 28th
    // or 29th in February and on the 31st in July.
    return DPeriod(first, nextFirst.minusDays(1))
}

internal fun payEmployees(o: JsonObject): List<FinEmployee> {
    // A response without an "employees" key yields an empty list rather than failing.
    val els = o.get("employees") ?: return emptyList()
    // Both an array and an object of entries are accepted; for an object only the values are used
    // and its keys are ignored, and any other JSON kind gives no employees.
    val objs = when {
        els.isJsonArray -> objs(els)
        els.isJsonObject -> els.asJsonObject.entrySet().map { obj(it.value) }
        else -> emptyList()
    }
    // Entries whose id is zero or negative are dropped. Sorting by the lowercased name ignores
    // case, and because sortedBy is stable, equal names keep their input order.
    return objs.map { FinEmployee(i(it, "id"), s(it, "name")) }
        .filter { it.id > 0 }
        .sortedBy { it.name.lowercase() }
}

/**
 * Eleven base columns; with a sheet two more are added, giving 13, which lines up with
 * LinesTable's cells 0–11 plus its else branch for the last one.
 */
internal fun lineCols(sheet: Boolean): List<FinCol> {
    val c = mutableListOf(
        FinCol(wt("timesheet_col_employee"), 190.dp),
        FinCol(wt("pr_c_hours"), 70.dp, end = true),
        FinCol(wt("pr_c_hourly"), 100.dp, end = true),
        FinCol(wt("pr_c_salary"), 100.dp, end = true),
        FinCol(wt("pr_c_pct"), 160.dp, end = true),
        FinCol(wt("pr_c_bonus"), 90.dp, end = true),
        FinCol(wt("pr_c_fine"), 90.dp, end = true),
        FinCol(wt("pr_c_gross"), 110.dp, end = true),
        FinCol(wt("pr_c_tips"), 90.dp, end = true),
        FinCol(wt("pr_c_withhold"), 130.dp, end = true),
        FinCol(wt("pr_c_to_pay"), 110.dp, end = true),
    )
    if (sheet) {
        c += FinCol(wt("pr_c_paid"), 100.dp, end = true)
        // Headerless column that holds either the pay button or the paid-in-full mark.
        c += FinCol("", 140.dp, end = true)
    }
    return c
}

/**
 * The eleven values follow the same order as the eleven base columns of lineCols; the paid and
 * action columns of a sheet are not part of the export.
 */
internal fun exportLine(l: JsonObject): List<String> = listOf(
    s(l, "name"),
    d(l, "hours").money2(),
    d(l, "hourly_pay").money2(),
    d(l, "salary_pay").money2(),
    d(l, "pct_pay").money2(),
    d(l, "bonus").money2(),
    d(l, "fine").money2(),
    d(l, "gross").money2(),
    d(l, "tips").money2(),
    d(l, "withhold").money2(),
    d(l, "to_pay").money2(),
)

/**
 * A zero amount shows a dash. With neg set, a non-zero amount gets a leading minus sign, so a fine
 * of 5 becomes the minus sign followed by finMoney(5.0).
 */
internal fun dash(v: Double, neg: Boolean = false): String =
    if (v != 0.0) (if (neg) "−" else "") + finMoney(v) else "—"

// Amount still to pay, rounded to cents.
internal fun left(l: JsonObject): Double =
    Math.round((d(l, "to_pay") - d(l, "paid")) * 100) / 100.0

// Renders one payroll sheet as a bordered block: a clickable header with the
// sheet number, period and totals, which expands into closed-by text, the lines
// table and the payments table when open. Uses LinesTable from the rest of the file.
@Composable
internal fun SheetBlock(
    sh: JsonObject, open: Boolean, onToggle: () -> Unit,
    onPay: (JsonObject, JsonObject) -> Unit,
) {
    // The bordered column wraps both the header and, when open, the details, spaced 10dp apart.
    Column(
        Modifier.fillMaxWidth().border(1.dp, NQ.border, RoundedCornerShape(10.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The whole header row is the click target. The block does not hold its own open state; it
        // only shows the open value the caller passes in and reports clicks through onToggle.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onToggle)
                .pointerHoverIcon(PointerIcon.Hand),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron turns 90 degrees to point down while the block is open.
            Icon(Icons.Outlined.ChevronRight, null, tint = NQ.gray, modifier = Modifier.size(18.dp).rotate(if (open) 90f else 0f))
            // Both totals in the header come from the sheet's nested "totals" object, not from
            // summing the lines.
            Text(
                "№${sh.i("id")} · ${finDDMM(sh.s("from"))}–${finDDMM(sh.s("to"))} · ${wt("pr_t_to_pay")} ${finMoney(sh.o("totals").d("to_pay"))} · " +
                    "${wt("pr_c_paid")} ${finMoney(sh.o("totals").d("paid"))}",
                style = inter(13.5.sp, FontWeight.SemiBold, NQ.black),
            )
        }
        // Details are composed only while open, so the tables of a collapsed sheet are not built.
        if (open) {
            Text(
                wt("pr_closed_by", sh.s("by"), DDate.show(sh.s("closed_at"), true)),
                style = inter(12.sp, color = NQ.gray),
            )
            // A null withholding map keeps column 9 read-only for a closed sheet, and passing the
            // sheet turns on the paid and pay columns.
            LinesTable(sh.os("lines"), sh, null, onPay)
            val pays = sh.os("pays")
            // The payments table is shown only when the sheet has at least one payment.
            if (pays.isNotEmpty()) {
                FinTable(
                    listOf(
                        FinCol(wt("pr_day"), 150.dp), FinCol(wt("timesheet_col_employee")),
                        FinCol(wt("pr_amount"), 120.dp, true), FinCol(wt("pr_method"), 140.dp),
                        FinCol(wt("pr_by"), 140.dp),
                    ),
                    pays,
                    cell = ComposableSingletonsPayrollScreen.lambda1447950424,
                )
            }
        }
    }
}

// Sheet for adding a payroll adjustment for one employee; keeps the form state and builds its content.
@Composable
internal fun AdjustSheet(employees: List<FinEmployee>, defaultDay: LocalDate, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // The first employee is preselected; with an empty list the id is 0, which keeps confirm
    // disabled through the employee.value > 0 check.
    val employee = remember { mutableStateOf(employees.firstOrNull()?.id ?: 0) }
    // A new adjustment starts as a bonus.
    val kind = remember { mutableStateOf("bonus") }
    val amount = remember { mutableStateOf("") }
    // remember has no keys, so defaultDay is read only once; a later change to it does not reset
    // the chosen day.
    val day = remember { mutableStateOf(defaultDay) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    DSheet(
        title = wt("pr_adjust_add"),
        onCancel = remember(onDone) { { onDone(false) } },
        onConfirm = remember(scope, onDone) {
            {
                // Every state holder is handed over, because saveAdjustment and the block it
                // launches read and write them. The lambda is remembered on scope and onDone, and
                // it still sees current values since it holds the state objects rather than their
                // contents.
                saveAdjustment(
                    scope = scope,
                    busy = busy,
                    error = error,
                    onDone = onDone,
                    employee = employee,
                    kind = kind,
                    amount = amount,
                    day = day,
                    note = note
                )
            }
        },
        confirmLabel = wt("ts_save"),
        width = 520.dp,
        confirmBusy = busy.value,
        confirmEnabled = employee.value > 0,
        error = error.value
    ) {
        // The picker works with employee ids and shows their names.
        DPicker(
            label = wt("timesheet_col_employee"),
            options = employees.map { it.id to it.name },
            value = employee.value,
            onValueChange = { employee.value = it },
            modifier = Modifier.fillMaxWidth()
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // The kind selector gets the kind holder, so the choice writes straight into the form
            // state.
            FinLabeled(label = wt("pr_adjust_kind"), content = PayrollScreenAdjustSheetClosure3x3x1(kind))
            // The amount stays as raw text in the form; it is not parsed here.
            DField(
                label = wt("pr_amount"),
                value = amount.value,
                onValueChange = { amount.value = it },
                modifier = Modifier.width(130.dp),
                placeholder = "0.00",
                decimal = true
            )
            // The day selector gets the day holder the same way.
            FinLabeled(label = wt("pr_day"), content = PayrollScreenAdjustSheetClosure3x3x3(day))
        }
        // The reason is capped at 200 characters.
        DField(
            label = wt("pr_mark_reason"),
            value = note.value,
            onValueChange = { note.value = it.take(200) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/* ── Ödəniş sheet-i ───────────────────────────────────────────── */

@Composable
internal fun PaySheet(sheet: JsonObject, line: JsonObject, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // The amount is prefilled with what is still left on the line. As a remembered value it does
    // not follow later changes to the line.
    val amount = remember { mutableStateOf(money2(left(line))) }
    // A payment defaults to the "cash" method.
    val method = remember { mutableStateOf("cash") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // submit is rebuilt on each composition but captures the state holders, so it always reads the
    // current amount and method.
    val submit = { submitPay(scope, busy, error, sheet, line, onDone, amount, method) }
    DSheet(
        title = wt("pr_pay") + " — " + s(line, "name"),
        onClose = { onDone(false) },
        onConfirm = submit,
        confirmLabel = wt("pr_pay"),
        width = 480.dp,
        confirmDisabled = busy.value,
        error = error.value,
    ) {
        // The remaining figure comes from the line itself and does not change while the user types
        // an amount.
        Text(
            wt("pr_left_to_pay") + ": " + finMoney(left(line)),
            style = inter(13.sp, color = NQ.gray),
        )
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            DField(
                label = wt("pr_amount"),
                value = amount.value,
                onChange = { amount.value = it },
                keyboardNumber = true,
                modifier = Modifier.width(160.dp),
            )
            // The two method keys, "cash" and "bank", are what the method state stores.
            DPicker(
                label = wt("pr_method"),
                items = listOf("cash" to wt("pr_method_cash"), "bank" to wt("pr_method_bank")),
                selected = method.value,
                onSelect = { method.value = it },
                width = 200.dp,
            )
        }
    }
}

// ── payroll lines ──────────────────────────────────────────────────────────

// One row per employee. With an editable withholding map, column 9 takes the amount
// to withhold from the employee's debt; with a sheet, the last column pays what is left.
@Composable
internal fun LinesTable(
    lines: List<JsonObject>,
    sheet: JsonObject?,
    withhold: MutableMap<Int, String>?,
    onPay: (JsonObject, JsonObject) -> Unit,
) {
    // lineCols is called with the same sheet != null test used for the cell branches below, so
    // columns and cells stay aligned.
    FinTable(lineCols(sheet != null), lines, true) { l, c ->
        when (c) {
            // Departed employees get a suffix, and the days-worked sub-line appears only when the
            // count is positive.
            0 -> FinText(
                l.s("name") + (if (l.b("gone")) " · " + wt("pr_gone") else ""),
                bold = true,
                sub = if (l.i("days_worked") > 0) wt("pr_days", l.i("days_worked")) else null,
            )
            1 -> FinNum(money2(l.d("hours")))
            2 -> FinNum(finMoney(l.d("hourly_pay")))
            3 -> FinNum(dash(l.d("salary_pay")))
            // The sales sub-line uses Locale.US so the decimal separator is always a point. For
            // example, 5 percent on a branch base of 2000 reads "5.0% × " plus the formatted 2000
            // and the branch label.
            4 -> FinNum(
                dash(l.d("pct_pay")),
                sub = if (l.d("sales_pct") != 0.0) {
                    "%.1f".format(Locale.US, l.d("sales_pct")) + "% × " + finMoney(l.d("sales_base")) + " (" +
                        wt(if (l.s("sales_base_kind") == "branch") "pr_base_branch" else "pr_base_own") + ")"
                } else null,
            )
            5 -> FinNum(dash(l.d("bonus")))
            // A non-zero fine is shown with a minus sign in red, and a zero fine shows a dash in
            // black.
            6 -> FinNum(dash(l.d("fine"), true), if (l.d("fine") != 0.0) NQ.Red else NQ.Black)
            7 -> FinNum(finMoney(l.d("gross")), bold = true)
            8 -> FinNum(dash(l.d("tips")))
            // The input appears only when a map is given and the employee has positive debt; in
            // every other case the stored withholding is shown read-only.
            9 -> if (withhold != null && l.d("debt") > 0.0) {
                val eid = l.i("employee_id")
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Typed text goes into the caller's map under the employee id; confirmClose
                    // later reads that same map.
                    DInput(withhold[eid] ?: "", { withhold[eid] = it }, Modifier.width(110.dp), "0.00", numeric = true)
                    Text(wt("pr_debt") + " " + finMoney(l.d("debt")), style = inter(11.sp, color = NQ.Gray))
                }
            } else {
                // The read-only withholding follows the same minus-and-red rule as the fine.
                FinNum(dash(l.d("withhold"), true), if (l.d("withhold") != 0.0) NQ.Red else NQ.Black)
            }
            10 -> FinNum(finMoney(l.d("to_pay")), bold = true)
            // Column 11 exists only when a sheet is given, so this cell appears only on closed
            // sheets.
            11 -> FinNum(finMoney(l.d("paid")))
            else -> if (sheet != null) {
                // Anything above rounding noise is still owed.
                if (left(l) > 0.004) {
                    // The pay button shows whenever at least a cent is left, because left() is
                    // already rounded to cents. A value of 0.01 shows the button, while zero or an
                    // overpayment shows the paid-in-full mark; the button passes both the sheet
                    // and the line to onPay.
                    DButton(wt("pr_pay"), null, BtnKind.Teal, onClick = { onPay(sheet, l) })
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Check, null, Modifier.size(14.dp), tint = NQ.Green)
                        Text(wt("pr_paid_full"), style = inter(12.sp, color = NQ.Green))
                    }
                }
            }
        }
    }
}

// ── Actions of the sheets and dialogs ────────────────────────────────────────

internal fun saveAdjustment(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, onDone: (Boolean) -> Unit,
    employee: MutableState<Int>, kind: MutableState<String>, amount: MutableState<String>, day: MutableState<LocalDate>,
    note: MutableState<String>,
) {
    // busy is set before the launch so the confirm button shows the busy state at once, and any
    // error from an earlier attempt disappears.
    busy.value = true; error.value = null
    scope.launch(block = PayrollScreenAdjustSheetClosure2x1x1(onDone, employee, kind, amount, day, note, busy, error))
}

internal fun submitPay(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, sheet: JsonObject, line: JsonObject,
    onDone: (Boolean) -> Unit, amount: MutableState<String>, method: MutableState<String>,
) {
    // Same busy-then-launch order as saveAdjustment; the sheet and line go along so the launched
    // block knows what is being paid.
    busy.value = true; error.value = null
    scope.launch(block = PayrollScreenPaySheetClosure2x1x1(sheet, line, onDone, amount, method, busy, error))
}

/** Closes the draft period; the typed withholdings go along keyed by employee id. */
internal fun confirmClose(
    scope: CoroutineScope, askClose: MutableState<Boolean>, closing: MutableState<Boolean>,
    withhold: Map<Int, String>, bid: Int, d: JsonObject, reload: () -> Unit,
) {
    // The confirmation is dismissed and the closing flag is raised before any work starts.
    askClose.value = false; closing.value = true
    // Keys become employee-id strings. Text that num returns null for is sent as 0.0, so a map
    // holding employee 7 with "12.5" becomes {"7": 12.5}.
    val w = JsonObject().apply { withhold.forEach { (e, v) -> addProperty(e.toString(), num(v) ?: 0.0) } }
    scope.launch(block = PayrollScreenPayrollScreenClosure6x1x1(bid, d, w, reload, closing))
}

internal fun confirmDeleteAdjust(scope: CoroutineScope, delAdjust: MutableState<JsonObject?>, adj: JsonObject, reload: () -> Unit) {
    // The pending-delete state is cleared first, which closes the confirmation before the delete
    // block runs.
    delAdjust.value = null
    scope.launch(block = PayrollScreenPayrollScreenClosure9x2x1x1(adj, reload))
}

/**
 * Small setters let callers change state holders without writing .value themselves.
 */
internal fun setShowAdjust(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setDelAdjust(s: MutableState<JsonObject?>, v: JsonObject) { s.value = v }

// ── order grid ─────────────────────────────────────────────────────────────

private val orderCols = listOf(
    Triple("#", 45.dp, false),
    Triple("ekip", 150.dp, false),
    Triple("wt_table", 80.dp, false),
    Triple("pr_total", 85.dp, true),
    Triple("pr_tip", 60.dp, true),
    Triple("ft_tax", 45.dp, true),
    Triple("pr_owner_pay", 80.dp, true),
    Triple("pr_restaurant", 80.dp, true),
    Triple("pr_waiter", 130.dp, false),
    Triple("pr_join", 55.dp, true),
    Triple("pr_receivable", 130.dp, false),
    Triple("status", 160.dp, false),
    Triple("shift_date", 90.dp, false),
)

// The split of one order between the waiter and the restaurant.
private class Split(
    val total: Double,
    val tip: Double,
    val fullBase: Double,
    val serverPay: Double,
    val restPay: Double,
    val inclTip: Boolean,
) {
    // The receivable protocol states shown once a waiter confirmed settlement.
    val states get() = when {
        // The checks run in order. A zero or negative base comes first; a restaurant share within
        // 0.01 of the full base counts as nothing owed; a share of at most 0.01 counts as the full
        // amount, in red; anything in between yields both a full and a partial state.
        fullBase <= 0 -> listOf("green" to "pr_r_zero")
        restPay >= fullBase - 0.01 -> listOf("green" to "pr_r_none")
        restPay <= 0.01 -> listOf("red" to "pr_r_full")
        else -> listOf("green" to "pr_r_full", "amber" to "pr_r_partial")
    }

    companion object {
        /**
         * Builds a Split from an order's JSON fields.
         */
        fun of(o: JsonObject): Split {
            val total = o.d("total")
            val tip = o.d("tip")
            val waiterPct = o.d("waiter_pct")
            // waiter_pct is read as whole percent, so 30 leaves 70 for the restaurant.
            val restaurantPct = 100 - waiterPct
            val withTip = o.b("commission_include_tip")
            // When the tip is included the base is the whole total; otherwise the tip is
            // subtracted first, so total 100 with tip 10 gives a base of 90. fullBase stores this
            // base.
            val restBase = total - (if (withTip) 0.0 else tip)
            // serverPay uses the same base and adds the tip only when it is left out of the base.
            // Example: total 100, tip 10, 30%, tip included gives serverPay 30 and restPay 70;
            // without it serverPay 37 and restPay 63.
            return Split(
                total = total,
                tip = tip,
                fullBase = restBase,
                serverPay = restBase * waiterPct / 100 + (if (withTip) 0.0 else tip),
                restPay = restBase * restaurantPct / 100,
                inclTip = withTip,
            )
        }
    }
}

// The dynamic salary column: the salary label followed by its pay basis.
private fun salaryCol(row: JsonObject): FinCol {
    val kind = row.s("salary_kind")
    // Unknown salary kinds add no basis text. The percent kind multiplies the stored value by 100,
    // so 0.15 is formatted as 15 before the percent sign.
    val basis = when (kind) {
        "monthly" -> " · 70% · " + wt("pr_end_of_month")
        "percent" -> " · ${(row.d("salary_percent") * 100).fmt2()}%"
        "per_order" -> " · " + wt(
            if (row.s("order_pay_base") == "full") "pr_t_full_amount" else "pr_t_net_amount",
        )
        "daily" -> " · " + wt("pr_t_daily")
        else -> ""
    }
    // The label and its basis share one 130dp right-aligned column.
    return FinCol(wt("pr_t_salary") + basis, 130.dp, right = true)
}

/**
 * Of the order columns, this grid takes the first three, the computed salary column, and entries 9
 * to 12.
 */
private fun orderCols(row: JsonObject) = listOf(
    orderCols[0], orderCols[1], orderCols[2],
    salaryCol(row), orderCols[9], orderCols[10], orderCols[11], orderCols[12],
)

// ── booking grid ───────────────────────────────────────────────────────────

private val bkCols = listOf(
    Triple("wt_booking", 55.dp, false),
    Triple("date_local", 100.dp, false),
    Triple("icon", 130.dp, false),
    Triple("la_qty", 140.dp, false),
    Triple("wt_site", 100.dp, false),
    Triple("ft_total", 85.dp, true),
    Triple("ft_tax", 90.dp, true),
    Triple("ft_net", 85.dp, true),
    Triple("status", 90.dp, false),
)

// A booking's pay column — days (or night shifts) × rate.
private fun bkPay(b: JsonObject): String {
    // Night bookings halve the day count, so 3 days become 1.5 nights.
    var qty = b.d("days")
    if (b.s("status") == "night") qty /= 2
    // The unit label follows the same night test as the halving above.
    val parts = mutableListOf("${qty.fmt2()} ${wt(if (b.s("status") == "night") "pr_nights" else "pr_days")}")
    // A rate is appended only for daily sites, so the text becomes quantity × rate; other sites
    // show only the quantity.
    if (b.s("site_kind") == "daily") parts.add(money2(b.d("rate")) + "/" + wt("pr_day_rate"))
    return parts.joinToString(" × ")
}

// A booking's status badge.
private val bkLvl = mapOf("attended" to "green", "absent" to "red", "night" to "blue", "scheduled" to "warn")
/**
 * Maps the same four statuses as bkLvl to label keys; other statuses have no entry in either map.
 */
private val bkKey = mapOf("attended" to "pr_att", "absent" to "pr_abs", "night" to "pr_nights", "scheduled" to "pr_sched")

private fun fmtDateShort(date: String): String {
    // An empty input gives an empty string.
    if (date.isEmpty()) return ""
    // Only the first ten characters are split, so a YYYY-MM-DD value followed by a time part still
    // yields three parts.
    val p = date.take(10).split("-")
    // Text with fewer than three dash-separated parts is returned unchanged.
    if (p.size < 3) return date
    // Day first, then month, as DD.MM; the year is dropped.
    return "${p[2]}.${p[1]}"
}
