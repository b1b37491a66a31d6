/*
 * Builds the timesheet page: a card of planned shifts, a journal table of actual clock-in/out
 * marks for a chosen period, and side sheets for adding shifts and adding or editing marks.
 * TimesheetScreen owns the period, the employee list and two loaders, and shows a sheet or confirm
 * dialog when the matching state is set. Each sheet reports back through onDone(saved), and a true
 * result reloads the affected lists. The top-level helpers format one mark row (status text,
 * colours, actual times, money), and both the table cells and the export use them.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import java.time.LocalDateTime
import java.time.LocalTime

import kotlinx.coroutines.launch

/** Status açarını oxunan mətnə çevirir (gecikmədə +N dəq). */
@JvmName("statusTextOf") internal fun JsonObject.statusText(): String = statusText(this)
/**
 * Known status codes map to a timesheet_status_* key. Any other code, including an empty one, is
 * shown as the raw status value.
 */
internal fun statusText(m: JsonObject): String {
    val st = s(m, "status")
    val key = when (st) {
        "on_time" -> "timesheet_status_on_time"
        "late" -> "timesheet_status_late"
        "no_show" -> "timesheet_status_no_show"
        "unscheduled" -> "timesheet_status_unscheduled"
        "in_progress" -> "timesheet_status_in_progress"
        else -> ""
    }
    // An empty key means the code was not recognised, so the raw code is used instead of a
    // looked-up label.
    val base = if (key.isEmpty()) st else wt(key)
    // The minute suffix is added only for "late" with a positive late_min. For example, late_min
    // 12 gives "<late label> +12 <pr_min label>". Zero or a missing value leaves the plain label.
    return if (st == "late" && i(m, "late_min") > 0) "$base +${i(m, "late_min")} ${wt("pr_min")}" else base
}

/** Status rozeti üçün (fon, mətn) rəngi. */
internal fun statusColors(st: String): Pair<Color, Color> = when (st) {
    "on_time", "in_progress" -> NQ.SoftGreen to NQ.Green
    "no_show" -> NQ.SoftRed to NQ.Red
    else -> NQ.SoftAmber to NQ.AmberText
}

/** Fakt: "09:14–18:02" (fərqli gündə çıxış tarixi ilə); açıq → "09:14–…". */
internal fun actual(m: JsonObject): String {
    // Timestamps are read by fixed positions in a yyyy-MM-ddTHH:mm style string. Characters 11–15
    // are HH:mm, and the first 10 are the day.
    val ci = s(m, "clock_in")
    // A clock_in shorter than 16 characters cannot hold a time, so the row shows a dash.
    if (ci.length < 16) return "—"
    val t0 = ci.substring(11, 16)
    val co = s(m, "clock_out")
    // A missing or short clock_out means the shift is still open. It renders as "09:14–…".
    if (co.length < 16) return "$t0–…"
    // The day part is prefixed only when clock_out falls on a different day than clock_in, as in
    // an overnight shift.
    val day = if (co.take(10) != ci.take(10)) finDDMM(co) + " " else ""
    return "$t0–$day${co.substring(11, 16)}"
}

@JvmName("optMoneyOf") internal fun JsonObject.optMoney(k: String, cur: Boolean) = optMoney(this, k, cur)
/**
 * A missing key gives "—". The cur flag picks finMoney over money2, for example to show a currency
 * amount rather than a bare two-decimal number.
 */
internal fun optMoney(m: JsonObject, k: String, cur: Boolean) =
    if (m.has(k)) (if (cur) finMoney(d(m, k)) else money2(d(m, k))) else "—"

/** Vaxt tabeli səhifəsi: növbə cədvəli + faktiki giriş-çıxış markları. */
@Composable
fun TimesheetScreen(ctx: Ctx) {
    // The branch id is captured once here and used by every request on this page.
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()

    // The default period covers 14 days including today: today minus 13 through today.
    var period by remember { val t = DDate.today(); mutableStateOf(DPeriod(t.minusDays(13), t)) }
    var employees by remember { mutableStateOf<List<FinEmployee>>(emptyList()) }
    // Employees are fetched once, when the page first enters composition. Until then the sheets
    // receive an empty list.
    LaunchedEffect(Unit) { employees = finEmployees(bid) }

    // Shifts are keyed on Unit, so they load once and refresh only through reloadShifts.
    val (shifts, reloadShifts) = rememberLoad(Unit) {
        Api.get("panel/shift-list", mapOf("branch_id" to bid))
    }
    // Marks are keyed on period, so picking a new range refetches the journal.
    val (marks, reloadMarks) = rememberLoad(period) {
        Api.get(
            "panel/timeclock-list",
            mapOf("branch_id" to bid, "from" to period.fromString, "to" to period.toString),
        )
    }
    // Several flags are kept as MutableState objects as well as delegated vars. This lets the
    // holders be passed to the row, button and coroutine closures, which write them directly.
    val showShiftState = remember { mutableStateOf(false) }
    var showShift by showShiftState
    val markEditState = remember { mutableStateOf<JsonObject?>(null) }
    var markEdit by markEditState
    var markNew by remember { mutableStateOf(false) }
    val confirmShiftState = remember { mutableStateOf<JsonObject?>(null) }
    var confirmShift by confirmShiftState

    // The sheets and the confirm dialog are composed after DPage, so they draw over the page when
    // their state is set.
    DPage(
        title = ctx.title,
        actions = {
            DPeriodPicker(period) { period = it }
            DExportButton(
                "timesheet",
                listOf(
                    wt("timesheet_col_date"), wt("timesheet_col_employee"), wt("timesheet_col_scheduled"),
                    wt("timesheet_col_actual"), wt("timesheet_col_hours"), wt("timesheet_col_cost"),
                    wt("timesheet_col_status"),
                ),
            ) {
                (marks.loaded?.let { objs(it) } ?: emptyList()).map { m ->
                    listOf(
                        finDMY(s(m, "date")),
                        s(m, "employee_name"),
                        s(m, "scheduled"),
                        actual(m),
                        if (present(m, "hours")) money2(d(m, "hours")) else "",
                        if (present(m, "labor_cost")) money2(d(m, "labor_cost")) else "",
                        statusText(m),
                    )
                }
            }
            DButton(wt("pr_mark_add"), Icons.Outlined.Add, BtnKind.Primary) { markNew = true }
        },
        content = {
            DScroll(
                content = {
                    FinCard(wt("branch_shifts_btn"), trailing = { with(ShiftAddButton(showShiftState)) { invoke() } },
                        content = TimesheetScreenTimesheetScreenClosure5x1x2(shifts, confirmShiftState))
                    FinCard(wt("pr_journal")) {
                        // The table has eight columns, and the last one is unlabeled. The cell
                        // renderer gets markEditState, so a row can open MarkSheet in edit mode.
                        DLoad(marks, reloadMarks) { FinTable(listOf(FinCol(wt("timesheet_col_date"), 70.dp), FinCol(wt("timesheet_col_employee")),
                            FinCol(wt("timesheet_col_scheduled")), FinCol(wt("timesheet_col_actual")), FinCol(wt("timesheet_col_hours"), 80.dp, true),
                            FinCol(wt("timesheet_col_cost"), 100.dp, true), FinCol(wt("timesheet_col_status")), FinCol("", 110.dp, true)),
                            objs(it), cell = TimesheetScreenTimesheetScreenClosure5x1x3x3(markEditState)) }
                    }
                },
            )
        },
    )

    // A saved shift reloads both lists, because the journal shows scheduled times next to actual
    // marks.
    if (showShift) ShiftSheet(bid, employees) { saved ->
        showShift = false
        if (saved) { reloadShifts(); reloadMarks() }
    }
    // A new mark only changes the journal, so only the marks list is reloaded.
    if (markNew) MarkSheet(null, employees) { saved ->
        markNew = false
        if (saved) reloadMarks()
    }
    // A non-null markEdit shows MarkSheet for that row. Clearing it closes the sheet.
    markEdit?.let { m ->
        MarkSheet(m, employees) { saved ->
            markEdit = null
            if (saved) reloadMarks()
        }
    }
    // confirmShift is cleared before the coroutine starts, so the dialog closes at once. The
    // launched block receives the shift plus both reload callbacks.
    confirmShift?.let { sh ->
        DConfirm(
            title = wt("shift_delete_btn"), message = wt("shift_delete_confirm"),
            confirmText = wt("shift_delete_btn"), destructive = true,
            onDismiss = { confirmShift = null },
            onConfirm = {
                confirmShift = null
                scope.launch(block = TimesheetScreenTimesheetScreenClosure9x2x1x1(sh, reloadShifts, reloadMarks))
            },
        )
    }
}

/** Elementin üstünə gələndə göstərilən tooltip. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun FinTip(text: String, content: @Composable () -> Unit) {
    // widthIn(max = 320.dp) makes long tooltip text wrap instead of stretching across the window.
    TooltipArea(
        tooltip = {
            Text(
                text = text,
                style = inter(12.sp, color = NQ.Black),
                modifier = Modifier
                    .shadow(4.dp, RoundedCornerShape(6.dp))
                    .background(NQ.White, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp)
                    .widthIn(max = 320.dp),
            )
        },
    ) { content() }
}

/**
 * Collects one shift: employee, date, start, end and note. Saving launches shiftCreateTask with
 * the onDone callback and the state holders themselves.
 */
@Composable
private fun ShiftSheet(branchId: Int, employees: List<FinEmployee>, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // Employee 0 stands for the placeholder option, so nothing is chosen until the user picks
    // someone.
    val employeeState = remember { mutableStateOf(0) }
    var employee by employeeState
    val dateState = remember { mutableStateOf(DDate.today()) }
    // New shifts default to 09:00–18:00 on today's date.
    val startState = remember { mutableStateOf(LocalTime.of(9, 0)) }
    val endState = remember { mutableStateOf(LocalTime.of(18, 0)) }
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Saving stays disabled while the placeholder (0) is selected.
    val canSave = employee > 0

    DSheet(
        title = wt("branch_shifts_btn"),
        onDismiss = { onDone(false) },
        onSave = {
            busy = true; error = null
            scope.launch {
                // busy and error are set before launch, so the save button shows progress
                // immediately.
                shiftCreateTask(
                    branchId, onDone, employeeState, dateState, startState, endState, noteState,
                    busyState, errorState,
                )
            }
        },
        saveLabel = wt("shift_add_btn"),
        width = 520.dp,
        saveBusy = busy,
        saveEnabled = canSave,
        error = error,
    ) {
        // The placeholder is prepended with id 0, and real employees follow as id-to-name pairs.
        DPicker(
            label = wt("shift_employee_label"),
            options = listOf(0 to wt("shift_employee_placeholder")) + employees.map { it.id to it.name },
            value = employee,
            onChange = { employee = it },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            FinLabeled(wt("shift_date_label"), content = { ShiftDateField(dateState)() })
            FinLabeled(wt("shift_start_label"), content = { ShiftStartField(startState)() })
            FinLabeled(wt("shift_end_label"), content = { ShiftEndField(endState)() })
        }
        // The note is cut to its first 140 characters on every change, so longer input never
        // reaches the state.
        DField(
            wt("shift_note_label"), note, { note = it.take(140) }, Modifier.fillMaxWidth(),
            placeholder = wt("shift_note_placeholder"),
        )
    }
}

/**
 * Adds a mark when mark is null, or edits the given mark otherwise. Saving posts clock_in,
 * clock_out and reason to either the add or the edit endpoint.
 */
@Composable
private fun MarkSheet(mark: JsonObject?, employees: List<FinEmployee>, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // The 09:00-today fallback is computed on every composition but only used by the remember
    // initializer below.
    val nine = DDate.today().atTime(9, 0)
    var employee by remember { mutableStateOf(employees.firstOrNull()?.id ?: 0) }
    // When editing, the stored clock_in is used. A missing or unparseable value falls back to
    // today at 09:00.
    val clockInState = remember { mutableStateOf(finParseDT(mark?.let { s(it, "clock_in") }) ?: nine) }
    val clockIn by clockInState
    // An absent clock_out makes hasOut false, so the sheet opens with an open mark.
    val origOut = finParseDT(mark?.let { s(it, "clock_out") })
    val hasOutState = remember { mutableStateOf(origOut != null) }
    val hasOut by hasOutState
    val clockOutState = remember {
        // Without a stored clock_out, the default is the current time with seconds and nanos
        // zeroed, to match the minute-precision format.
        mutableStateOf(origOut ?: LocalDateTime.now(DDate.BAKU).withSecond(0).withNano(0))
    }
    val clockOut by clockOutState
    var reason by remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The parent fetches employees after the sheet may already be open. Once the list arrives, the
    // first employee is filled in if none is chosen.
    LaunchedEffect(employees) { if (employee == 0) employee = employees.firstOrNull()?.id ?: 0 }
    // Edits can always be saved because the mark already has its employee. New marks need a chosen
    // employee.
    val canSave = mark != null || employee > 0

    DSheet(
        title = if (mark != null) "${wt("pr_mark_edit")} — ${s(mark, "employee_name")}" else wt("pr_mark_add"),
        onDismiss = { onDone(false) },
        onSave = {
            busy = true; error = null
            val form = mutableMapOf<String, Any?>(
                "clock_in" to clockIn.format(finIsoMinute),
                "clock_out" to (if (hasOut) clockOut.format(finIsoMinute) else ""),
                "reason" to reason,
            )
            val path = if (mark != null) { form["id"] = i(mark, "id"); "panel/timeclock-edit" }
            else { form["employee_id"] = employee; "panel/timeclock-add" }
            scope.launch(block = TimesheetScreenMarkSheetClosure4x1x1(path, form, onDone, busyState, errorState))
        },
        saveLabel = wt("ts_save"),
        width = 520.dp,
        saveBusy = busy,
        saveEnabled = canSave,
        error = error,
    ) {
        // The employee picker appears only for new marks, because the edit form never sends
        // employee_id.
        if (mark == null) {
            DPicker(
                label = wt("timesheet_col_employee"),
                options = employees.map { it.id to it.name },
                value = employee,
                onChange = { employee = it },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        FinLabeled(wt("pr_mark_in"), content = TimesheetScreenMarkSheetClosure5x3(clockInState))
        FinLabeled(wt("pr_mark_out"), content = TimesheetScreenMarkSheetClosure5x4(hasOutState, clockOutState))
        // The reason is cut to its first 200 characters on every change.
        DField(
            wt("pr_mark_reason"), reason, { reason = it.take(200) }, Modifier.fillMaxWidth(),
            placeholder = wt("pr_mark_reason_ph"),
        )
        // Shown only when the mark carries an "edited" JSON object. Blank orig_in or orig_out
        // values are shown as a dash.
        mark?.get("edited")?.takeIf { it.isJsonObject }?.asJsonObject?.let { ed ->
            Text(
                "${wt("pr_mark_was")}: ${s(ed, "orig_in").ifBlank { "—" }} – ${s(ed, "orig_out").ifBlank { "—" }}",
                style = inter(12.sp, color = NQ.Gray),
            )
        }
    }
}
