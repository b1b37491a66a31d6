/*
 * The cash-shift screen of a branch and its dialogs. CashShiftScreen builds a CashOps for the
 * branch, loads the current state once into a shared holder, and passes that holder and its other
 * state holders to the body and the dialogs. Each dialog is shown while its own holder is set: a
 * move kind, the closing flag or a report id. Dismissing a dialog clears its holder. MoveDialog
 * and CloseDialog run their operations through closure objects given the same holders.
 * ShiftReportDialog loads one shift's report by id and offers print and send. OpenShift and the
 * cards lay out an open shift's figures from CashShiftDto and CashSummaryDto.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.CashEmpDto
import az.noqta.desktop.staff.data.remote.CashMoveDto
import az.noqta.desktop.staff.data.remote.CashReportDto
import az.noqta.desktop.staff.data.remote.CashShiftDto
import az.noqta.desktop.staff.data.remote.CashStateDto
import az.noqta.desktop.staff.data.remote.CashSummaryDto
import az.noqta.desktop.staff.ui.EmptyText
import az.noqta.desktop.staff.ui.Kv
import az.noqta.desktop.staff.ui.PinField
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.staff.ui.decimalInput
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.CashShiftOpenDialog
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.launch

/** The branch's cash shift: open with a float, cash in/out, close with a count, shift reports. */
@Composable
fun CashShiftScreen(branchId: Int, embedded: Boolean = false) {
    // Keyed on branchId, so a new branch gets a new CashOps and its state starts again from null.
    val ops = remember(branchId) { CashOps.live(branchId) }
    val scope = rememberCoroutineScope()
    val state = remember(branchId) { mutableStateOf<CashStateDto?>(null) }
    // Unlike state, these holders are not keyed on branchId, so they outlive a change of branch.
    val error = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    val reportFor = remember { mutableStateOf<Int?>(null) }
    val float = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Holds "in" or "out" while the move dialog is open, and null otherwise.
    val moveKind = remember { mutableStateOf<String?>(null) }
    val closing = remember { mutableStateOf(false) }

    // Loads once per branch. A failure sets error, which also ends the spinner.
    LaunchedEffect(branchId) {
        when (val r = ops.current()) {
            is ApiResult.Success -> state.value = r.data
            is ApiResult.Error -> error.value = r.message
        }
    }

    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        if (!embedded) StaffTopBar(tr("tab_cash"))
        // The spinner shows until either state or error is set. Embedded mode drops the top bar,
        // the padding and the closed-bills list.
        if (state.value == null && error.value == null) DLoading() else DScroll(Modifier.padding(if (embedded) 0.dp else 20.dp)) {
            CashShiftBodyContent(embedded, error, info, state, reportFor, scope, ops, float, busy, moveKind, closing)
            // Inside the scroll, the closed-bills list gets a fixed height of 480 dp.
            if (!embedded) CashClosedBills(branchId, Modifier.fillMaxWidth().height(480.dp))
        }
    }

    // The dialogs are drawn after the column, each only while its holder is set.
    moveKind.value?.let { kind -> MoveDialog(ops, kind, state, moveKind) }
    if (closing.value) CloseDialog(ops, state, closing, info, reportFor)
    reportFor.value?.let { id -> ShiftReportDialog(ops, id) { reportFor.value = null } }
}

/** The open shift: its drawer, the cash moves, who sold what, and the actions. */
@Composable
internal fun OpenShift(s: CashShiftDto, sum: CashSummaryDto, onMove: (String) -> Unit, onClose: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // These kind strings reach MoveDialog, which tells them apart only by comparing with
        // "out".
        DButton(tr("cash_in"), Icons.Outlined.Add, onClick = { onMove("in") })
        DButton(tr("cash_out"), Icons.Outlined.Remove, onClick = { onMove("out") })
        DButton(tr("cash_close"), Icons.Outlined.Lock, BtnKind.Danger, onClick = onClose)
    }
    CashShiftDrawerContent(s, sum, Modifier.fillMaxWidth())
    CashShiftMovesContent(sum.moves.orEmpty(), Modifier.fillMaxWidth())
    // The employees card appears only when by_employee is non-null and non-empty.
    sum.by_employee?.takeIf { it.isNotEmpty() }?.let { EmployeesCard(it, tr("desk_emp_now")) }
}

@Composable
internal fun DrawerCard(s: CashShiftDto, sum: CashSummaryDto, m: Modifier) = DCard(m, title = tr("cash_open_since", s.opened_at.orEmpty(), s.opened_by.orEmpty())) {
    Kv(tr("cash_float"), formatAzn(s.opening_float))
    Kv(tr("cash_sales"), formatAzn(sum.cash_sales))
    Kv(tr("card_sales"), formatAzn(sum.card_sales))
    Kv(tr("cash_in"), formatAzn(sum.cash_in))
    Kv(tr("cash_out"), formatAzn(sum.cash_out))
    // The returns row appears only when there were cash returns.
    if (sum.returns_cash > 0) Kv(tr("cash_returns"), formatAzn(sum.returns_cash))
    Kv(tr("cash_expected"), formatAzn(sum.expected), NQ.tealText, bold = true)
}

@Composable
internal fun MovesCard(moves: List<CashMoveDto>, m: Modifier) = DCard(m, title = tr("cash_moves")) {
    // An empty list shows a placeholder line instead.
    if (moves.isEmpty()) EmptyText(tr("cash_moves_none"))
    moves.forEach { mv ->
        Kv("${mv.created.orEmpty()} · ${mv.reason.orEmpty()} · ${mv.by.orEmpty()}",
            (if (mv.kind == "out") "−" else "+") + formatAzn(mv.amount), if (mv.kind == "out") NQ.red else NQ.black)
    }
}

@Composable
internal fun EmployeesCard(list: List<CashEmpDto>, title: String) = DCard(Modifier.fillMaxWidth(), title = title) {
    // The content runs inside BoxWithConstraints, so it can use the card's measured constraints.
    BoxWithConstraints { EmployeesCardContent(list) }
}

/** Cash in or out; a refusal that needs approval asks for a manager's PIN and tries again. */
@Composable
private fun MoveDialog(ops: CashOps, kind: String, state: MutableState<CashStateDto?>, moveKind: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Becomes true only when the callback flags an approval refusal. From then on the PIN field
    // shows, and confirming needs a PIN of exactly 4 characters.
    var needPin by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Clears the error, then runs the move with the trimmed reason and the current PIN. The
    // callback shows the message and, if approval is flagged, asks for the PIN. Busy is cleared
    // whatever the outcome.
    fun go() {
        busy = true; error = null
        scope.launch {
            CashShiftScreenCashShiftScreenClosure5x1x1x1(ops, kind, amount, reason.trim(), pin,
                { msg, approval -> error = msg; if (approval) needPin = true }, state, moveKind).invoke(this)
            busy = false
        }
    }
    // Confirm needs an amount that parses above 0; for example, "" and "0" keep it off, and "12.5"
    // turns it on unless a PIN is asked for and fewer than 4 digits are entered.
    SDialog(tr(if (kind == "out") "cash_out" else "cash_in"), { moveKind.value = null }, confirm = tr("save"), onConfirm = ::go,
        confirmEnabled = (amount.toDoubleOrNull() ?: 0.0) > 0 && (!needPin || pin.length == 4), busy = busy, error = error, width = 440.dp) {
        DField(tr("cash_amount"), amount, { amount = decimalInput(it) }, numeric = true)
        // The reason is cut to 200 characters.
        DField(tr("cash_reason"), reason, { reason = it.take(200) })
        if (needPin) {
            Text(tr("cash_approve_pin"), style = inter(13.sp, color = NQ.gray))
            // go is also given to the PIN field, so the retry can run from the field as well as
            // from the confirm button.
            PinField(pin, { pin = it }, ::go)
        }
    }
}

/** Close the shift with the counted cash. */
@Composable
private fun CloseDialog(ops: CashOps, state: MutableState<CashStateDto?>, closing: MutableState<Boolean>, info: MutableState<String?>, reportFor: MutableState<Int?>) {
    val scope = rememberCoroutineScope()
    // Confirm only needs this to be non-blank.
    var counted by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    SDialog(tr("cash_close"), { closing.value = false }, confirm = tr("cash_close"), danger = true, busy = busy, error = error,
        confirmEnabled = counted.isNotBlank(), width = 440.dp, onConfirm = {
            busy = true; error = null
            scope.launch {
                // The callback ignores its second flag, so closing a shift never asks for a PIN;
                // only the message is shown.
                CashShiftScreenCashShiftScreenClosure6x1x1(ops, counted, { msg, _ -> error = msg }, state, closing, info, reportFor).invoke(this)
                busy = false
            }
        }) {
        // The expected amount shows only when the loaded state has a summary.
        state.value?.summary?.let { Kv(tr("cash_expected"), formatAzn(it.expected), bold = true) }
        DField(tr("cash_counted"), counted, { counted = decimalInput(it) }, numeric = true)
    }
}

/** A shift's report, to print or to send. */
@Composable
internal fun ShiftReportDialog(ops: CashOps, shiftId: Int, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var report by remember(shiftId) { mutableStateOf<CashReportDto?>(null) }
    // Holds a message and whether it is an error: red when true, teal when false.
    val status = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A failed load puts its message into status as an error, which also stops the spinner.
    LaunchedEffect(shiftId) {
        when (val r = ops.report(shiftId)) {
            is ApiResult.Success -> report = r.data
            is ApiResult.Error -> status.value = r.message to true
        }
    }
    SDialog(report?.title ?: tr("cash_rep_open"), onDismiss, closeLabel = tr("close"), width = 520.dp,
        extraActions = {
            report?.let { r ->
                DButton(tr("cash_rep_print"), Icons.Outlined.Print, enabled = !busy.value,
                    onClick = { busy.value = true; scope.launch { CashShiftScreenShiftReportDialogClosure3x1x1x1(r, status, busy).invoke(this) } })
                // Print and send appear only once a report is loaded. Both set busy before they
                // launch, so both stay disabled while either is running.
                DButton(tr("cash_rep_send"), Icons.Outlined.Send, enabled = !busy.value,
                    onClick = { busy.value = true; scope.launch { CashShiftScreenShiftReportDialogClosure3x2x1x1(ops, shiftId, status, busy).invoke(this) } })
            }
        }) {
        val r = report
        if (r == null && status.value == null) DLoading()
        // The first cell of each row is the label, empty if the row is empty, and the rest are
        // joined with spaces; for example, ["Cash", "12.00", "3"] shows "Cash" next to "12.00 3".
        r?.rows?.forEach { row -> Kv(row.getOrElse(0) { "" }, row.drop(1).joinToString(" ")) }
        r?.employees?.takeIf { it.isNotEmpty() }?.let { emps ->
            Text(r.employees_title.orEmpty(), style = inter(13.sp, color = NQ.gray))
            // Employee rows are joined with " · ".
            emps.forEach { row -> Kv(row.getOrElse(0) { "" }, row.drop(1).joinToString(" · ")) }
        }
        status.value?.let { (text, bad) -> Text(text, style = inter(13.sp, color = if (bad) NQ.red else NQ.tealText)) }
    }
}

/** Opens the branch's shift with a float (the 0/20/50/100 chips), then [onOpened]. */
@Composable
fun OpenShiftDialog(branchId: Int, onOpened: () -> Unit, onDismiss: () -> Unit) =
    CashShiftOpenDialog(open = { StaffCash.open(branchId, it) }, onOpened = onOpened, onDismiss = onDismiss)
