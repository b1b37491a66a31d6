/*
 * Renders the staff dialog for one order, with its status, payment, fiscal-receipt, return, void
 * and delete actions, plus the partial-return dialog. OrderDetailDialog keeps its UI state in
 * remembered MutableState holders and passes them to small top-level helpers, which launch
 * coroutines on the dialog's scope, call the Repository and then report back through onChanged,
 * onDismiss, onDeleted or onOrderClosedAndPaid. A single shared busy flag admits one mutation at a
 * time. A "need_cash_shift" error parks a retry lambda that OpenShiftDialog replays once a shift
 * is open. Payments can also wait behind a stamp question, moving through askThen, then thenPay,
 * then a card scan or guest pick. The fiscal block combines the live state from
 * FiscalCoordinator.states with the server status fetched for the order.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.remote.GuestMiniDto
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.CreditCardOff
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.FiscalOrderStatus
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderItemLine
import az.noqta.desktop.staff.data.remote.OrderReturnResult
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.printing.CashDrawer
import az.noqta.desktop.staff.fiscal.FiscalUiState
import az.noqta.desktop.staff.ui.PinField
import az.noqta.desktop.staff.ui.QtyButton
import az.noqta.desktop.staff.ui.SC
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.staff.ui.SectionLabel
import az.noqta.desktop.staff.ui.SoftBox
import az.noqta.desktop.staff.ui.StatusPill
import az.noqta.desktop.staff.ui.TillButton
import az.noqta.desktop.staff.ui.cash.OpenShiftDialog
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.ScanCardSheet
import az.noqta.desktop.ui.kit.StampAskSheet
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.playTimerText
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch



/** Return reason codes paired with their translation keys. */
internal val RETURN_REASONS: List<Pair<String, String>> = listOf(
    "guest_changed" to "cancel_reason_guest_changed",
    "quality" to "cancel_reason_quality",
    "long_wait" to "cancel_reason_long_wait",
    "waiter_error" to "cancel_reason_waiter_error",
    "other" to "cancel_reason_other",
)

/**
 * Only "preparing" and "done" get their own colour; every other status, including "new" and any
 * unknown value, falls to the new-status colour.
 */
fun statusColor(status: String): Color = when (status) {
    "preparing" -> SC.StatusPreparing
    "done" -> SC.StatusDone
    else -> SC.StatusNew
}

/**
 * Uses the same three-way split as statusColor, so a pill's label and colour always agree; for
 * example "cancelled" would show the new-status label with the new-status colour.
 */
fun statusLabel(status: String): String = when (status) {
    "preparing" -> tr("status_preparing")
    "done" -> tr("status_done")
    else -> tr("status_new")
}

/** The void label, followed by the translated void reason when one is given. */
fun voidLabel(reason: String?): String = buildString {
    // The void label always comes first; the reason part is appended only for a non-blank reason.
    append(wt("order_payment_void"))
    // The reason code becomes a key suffix, so reason "quality" looks up
    // "cancel_reason_void_quality"; a null or blank reason adds nothing, not even the separator.
    if (!reason.isNullOrBlank()) append(" · ").append(wt("cancel_reason_void_$reason"))
}

/** Formats a nine-digit number as +994 (XX) XXX-XX-XX; anything else stays as typed. */
fun prettyPhone(raw: String): String {
    // Non-digits are dropped first, then one leading "994" is removed. "+994 50 123 45 67" becomes
    // "994501234567" and then "501234567", which has nine digits.
    val d = raw.filter(Char::isDigit).removePrefix("994")
    // The nine digits split as 2 + 3 + 2 + 2, so "501234567" prints as "+994 (50) 123-45-67". Any
    // other count, such as the ten digits of "0501234567", returns the raw input unchanged.
    return if (d.length == 9) "+994 (${d.take(2)}) ${d.substring(2, 5)}-${d.substring(5, 7)}-${d.substring(7)}"
    else raw
}



/**
 * Each successful mutation calls onChanged so the host can reload the order. Void and delete end
 * in onDeleted, and only the pay-then-complete path calls onOrderClosedAndPaid. When onOpenPay is
 * non-null, cash and card on an unpaid order hand off to the host's pay screen instead of paying
 * inline.
 */
@Composable
fun OrderDetailDialog(
    order: OrderDto,
    branchId: Int?,
    canManage: Boolean,
    canAdvanceKitchen: Boolean,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onDeleted: () -> Unit,
    onOrderClosedAndPaid: () -> Unit,
    /** Open the cash/card pay screen for this order instead of settling inline. */
    onOpenPay: ((String) -> Unit)? = null,
) {
    // The repository is read from StaffNet on each composition and passed explicitly to every
    // helper below, so they never reach for it themselves.
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()
    // This flag is shared by every mutation helper: while it is true the action buttons are
    // disabled and the helpers return at once. A second tap during a request therefore sends
    // nothing.
    val busy = remember { mutableStateOf(false) }
    val confirmingDelete = remember { mutableStateOf(false) }
    val showVoid = remember { mutableStateOf(false) }
    var showReceipt by remember { mutableStateOf(false) }
    // A missing session does not hide the pay / receipt actions.
    val me = AppState.session
    // Only an explicit false from can("pay") hides payment; both a null session and a true answer
    // leave it enabled.
    val canPay = me?.can("pay") != false
    val canReceipt = me?.can("receipt_print") != false
    var showPaymentPrompt by remember { mutableStateOf(false) }
    // Fiscal process for this order, kept by a process-wide coordinator.
    val fiscalStates by FiscalCoordinator.states.collectAsState()
    // This is null when the coordinator holds no entry for this order id; the fiscal block then
    // treats it as NotRequested.
    val fiscalLive = fiscalStates[order.id]
    // This starts false, so the fiscal section stays hidden until the LaunchedEffect below has
    // asked the coordinator for this branch.
    var fiscalEnabled by remember { mutableStateOf(false) }
    // Holds the last successful server answer for this order's fiscal documents; a failed fetch
    // leaves the previous value in place.
    var fiscalServer by remember { mutableStateOf<FiscalOrderStatus?>(null) }
    val showReturn = remember { mutableStateOf(false) }
    val showPayQr = remember { mutableStateOf(false) }
    val confirmingOnlineRefund = remember { mutableStateOf(false) }
    val onlineRefundError = remember { mutableStateOf<String?>(null) }
    // Cached selective mode for the branch; reset when the branch changes.
    var fiscalSelective by remember(branchId) {
        // Seeded from the coordinator's cached value so the selective checkbox can appear on the
        // first frame; a null branch gives false.
        mutableStateOf(branchId?.let { FiscalCoordinator.selectiveCached(it) } ?: false)
    }

    // Reruns whenever the branch changes, and a null branch disables fiscal entirely. Selective
    // mode is recomputed here so it can never be true while fiscal is off.
    LaunchedEffect(branchId) {
        fiscalEnabled = branchId?.let { FiscalCoordinator.isEnabled(it) } == true
        // Selective mode only applies while fiscal is enabled for the branch.
        fiscalSelective = fiscalEnabled && branchId?.let { FiscalCoordinator.selectiveCached(it) } == true
    }
    // Whether paying from the prompt also prints a fiscal receipt (selective mode).
    var fiscalOnPay by remember { mutableStateOf(false) }
    // Don't refresh the server status while a receipt is in flight.
    LaunchedEffect(order.id, order.payment_status, fiscalEnabled, fiscalLive) {
        // Because fiscalLive is a key, this refetches when a running receipt finishes. It also
        // refetches when the payment status changes, for example from unpaid to paid. While fiscal
        // is off or a receipt is running, it does nothing.
        if (!fiscalEnabled || fiscalLive is FiscalUiState.Running) return@LaunchedEffect
        (repo.fiscalOrderStatus(order.id) as? ApiResult.Success)?.let { fiscalServer = it.data }
    }
    // A non-null value shows OpenShiftDialog; the lambda is the payment to replay once a cash
    // shift has been opened.
    val needShiftRetry = remember { mutableStateOf<(() -> Unit)?>(null) }
    // A non-null value shows the stamp question sheet; it holds the payment action that waits for
    // the answer.
    val askThen = remember { mutableStateOf<(() -> Unit)?>(null) }
    // When true, the guest picker is shown. The payment waiting on it sits in thenPay.
    val askGuest = remember { mutableStateOf(false) }
    // When true, the card scanner sheet is shown. A successful scan runs thenPay.
    val askScan = remember { mutableStateOf(false) }
    // Passed to the scan sheet and set while a scanned code is being looked up and attached.
    val scanBusy = remember { mutableStateOf(false) }
    // Holds the message shown inside the scan sheet: a not-found text or the error returned by the
    // attach call.
    val scanError = remember { mutableStateOf<String?>(null) }
    // Holds the payment action parked while a card is scanned or a guest is picked. It runs once
    // after a successful attach and is then cleared, and it is also cleared when either sheet is
    // dismissed.
    val thenPay = remember { mutableStateOf<(() -> Unit)?>(null) }
    // The server's stamp question comes first when it asks one: the action waits for a card, a guest or a skip.
    fun orderDetailDialogWithStampAsk(action: () -> Unit) = if (!order.stamp_ask.isNullOrBlank()) setAskThen(askThen, action) else withStampAsk(action)

    // A blank or null order name falls back to the generic table title.
    SDialog(
        title = order.name?.takeIf { it.isNotBlank() } ?: tr("order_table_fallback"),
        onDismiss = onDismiss,
        width = 600.dp,
        closeLabel = tr("order_pay_close"),
        trailingActions = {
            // Rush flag toggle.
            DButton(
                tr(if (order.rush) "unmark_rush" else "mark_rush"),
                Icons.Outlined.Bolt,
                enabled = !busy.value,
                onClick = {
                    orderDetailDialogRun(scope, busy, onChanged) {
                        orderDetailDialogToggleRush(repo, order)
                    }
                },
            )
            if (order.canOfferDelete()) {
                DButton(
                    wt("order_void_title"),
                    Icons.Outlined.Block, BtnKind.Ghost,
                    enabled = !busy.value,
                    onClick = { showVoid.value = true },
                )
            } else if (canManage && order.canDeleteBill()) {
                // Delete is shown only to managers, and only when the void action is not available
                // and the bill allows deletion.
                DButton(
                    tr("delete"),
                    Icons.Outlined.Delete, BtnKind.Ghost,
                    enabled = !busy.value,
                    onClick = { confirmingDelete.value = true },
                )
            }
        },
    ) {
        // Sub line: order no + play timer + status.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the order number take the free width, which pushes the pills to the
            // right edge.
            Text(
                "#${order.id}", modifier = Modifier.weight(1f),
                style = inter(14.sp, FontWeight.SemiBold, NQ.Gray),
            )
            // Play orders show their type pill and, when available, a timer pill before the
            // kitchen status.
            if (order.isPlay()) {
                StatusPill(order.typeLabel, NQ.TealDark)
                Spacer(Modifier.width(6.dp))
                // When playTimerText returns null, no timer pill is drawn. A running timer uses
                // the dark teal colour and a stopped one uses grey.
                playTimerText(order.play_secs, order.play_running == true)?.let { t ->
                    StatusPill(
                        t, if (order.play_running == true) NQ.TealDark else NQ.Gray,
                    )
                }
                Spacer(Modifier.width(6.dp))
            }
            // Voided orders carry no kitchen status pill; their state shows in the payment section
            // instead.
            if (!order.isVoid) {
                StatusPill(statusLabel(order.status), statusColor(order.status))
            }
        }

        // An untaken order can be taken; a taken one shows who holds it.
        if (order.taken_by.isNullOrBlank()) {
            // Taking the order goes through the shared runner, so it is blocked while busy and
            // refreshes the host on success.
            DButton(
                tr("take_order"),
                Icons.Outlined.PanTool, BtnKind.Teal,
                enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                onClick = { orderDetailDialogRun(scope, busy, onChanged) { orderDetailDialogTakeOrder(repo, order) } },
            )
        } else {
            // This branch runs only when taken_by is non-blank, so the empty fallback is reached
            // only through the nullable type.
            Text(
                tr("order_in_progress", order.taken_by ?: ""),
                style = inter(13.5.sp, FontWeight.Medium, NQ.TealText),
            )
        }

        // The line items are drawn inside a soft box through OrderDetailSummary.
        SoftBox {
            OrderDetailSummary(order)
        }

        // Guest phone, or a grey placeholder when there is none.
        val phoneAbsent = order.phone.isNullOrBlank()
        Text(
            order.phone?.takeIf { !it.isNullOrBlank() }?.let { prettyPhone(it) } ?: tr("new_order_guest_phone_label"),
            style = inter(13.5.sp, color = if (phoneAbsent) NQ.Gray else NQ.Black),
        )

        // Which status buttons appear depends on the order. A voided order gets none. Kitchen
        // staff with the kitchen-status right, or with no session, get all three. Anyone else may
        // only finish a paid order that is not yet done; a paid "preparing" order, for example,
        // shows just the "done" button.
        val statusRow = when {
            order.isVoid -> emptyList()
            // The `!= false` test means a missing session counts as having the kitchen-status
            // right.
            canAdvanceKitchen -> if (me?.canKitchenStatus != false) {
                listOf("new", "preparing", "done")
            } else if (order.payment_status == "paid" && order.status != "done") {
                listOf("done") // cashier may complete a paid order
            } else {
                emptyList()
            }
            // This is reached only when canAdvanceKitchen is false, so a cashier without kitchen
            // rights can still close out a paid order.
            order.payment_status == "paid" && order.status != "done" ->
                listOf("done") // cashier may complete a paid order
            else -> emptyList()
        }
        // The header appears only with buttons; the Row below is still composed but is empty for
        // an empty list.
        if (statusRow.isNotEmpty()) {
            SectionLabel(tr("status_label_header"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The button that matches the current status is drawn in teal and the others as
            // secondary.
            statusRow.forEach { s ->
                TillButton(
                    statusLabel(s),
                    modifier = Modifier.weight(1f),
                    kind = if (order.status == s) BtnKind.Teal else BtnKind.Secondary,
                    minHeight = 44.dp,
                    enabled = !busy.value,
                    onClick = {
                        // Completing an unsettled order goes through payment first.
                        if (s == "done" && !order.settled) {
                            // Without the pay right, "done" on an unsettled order does nothing at
                            // all, because the status is not changed either.
                            if (canPay) {
                                // The host's pay screen always opens on cash here; the prompt
                                // below is used only when the host does not supply one.
                                if (onOpenPay != null) {
                                    onOpenPay("cash")
                                } else {
                                    // The fiscal checkbox is reset each time, so the prompt always
                                    // opens with the receipt option unchecked.
                                    fiscalOnPay = false
                                    showPaymentPrompt = true
                                }
                            }
                        } else {
                            // All other status changes, and "done" on an already settled order, go
                            // straight to the server through the shared runner.
                            orderDetailDialogRun(scope, busy, onChanged) {
                                orderDetailDialogSetStatus(repo, order, s)
                            }
                        }
                    },
                )
            }
        }

        // The payment header is always shown; the detail lines below depend on the payment status
        // and method.
        SectionLabel(tr("payment_label_header"))
        // The three detail lines are mutually exclusive, and a plain paid cash or card order shows
        // none.
        if (order.payment_status == "partial") {
            // Partially paid: how much is paid and how much remains.
            val paid = order.paid_amount ?: 0.0
            val remaining = order.remaining ?: 0.0
            Text(
                tr("pay_part_done", formatAzn(paid), formatAzn(remaining)),
                style = inter(13.5.sp, FontWeight.SemiBold, NQ.OrangeDark),
            )
        } else if (order.payment_status == "paid" && order.payment_method == "mixed") {
            // Mixed payment: the amounts of each part.
            val parts = order.pay_parts.orEmpty()
            Text(
                tr("payment_mixed") + ": " + parts.joinToString(" + ") { formatAzn(it.amount) },
                style = inter(13.5.sp, FontWeight.SemiBold, NQ.TealText),
            )
        } else if (order.payment_status == "paid" && order.payment_method == "debt") {
            // Debt: the guest who holds it.
            val g = order.debtGuest
            Text(
                wt("order_payment_method_debt") + (g?.let { " · ${it.label}" } ?: ""),
                style = inter(13.5.sp, FontWeight.SemiBold, NQ.OrangeDark),
            )
        }
        // The void branch wins over the online-paid and payment-button branches, so a voided order
        // offers no payment actions.
        if (order.isVoid) {
            Text(voidLabel(order.void_reason), style = inter(13.5.sp, FontWeight.SemiBold, NQ.Gray))
            // Void actor + note beneath the reason, only when present.
            val by = order.void_by
            val note = order.void_note
            // This line appears when either the actor or the note is present; a missing actor
            // prints "—" and a missing note adds no separator.
            if (!by.isNullOrBlank() || !note.isNullOrBlank()) {
                Text(
                    "${wt("ra_closed_by")}: ${by?.takeIf { it.isNotBlank() } ?: "—"}" +
                        (note?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                    style = inter(13.sp, color = NQ.Gray),
                )
            }
        } else if (order.isPaidOnline) {
            // Online-paid order: read-only method, with a refund action for managers.
            Text(
                tr("payment_paid_online"),
                style = inter(13.5.sp, FontWeight.SemiBold, NQ.TealText),
            )
            // Only managers may refund an online payment; the button opens a confirmation, and
            // errors from the refund are shown under it.
            if (canManage) {
                DButton(
                    tr("order_online_refund_btn"),
                    Icons.Outlined.CreditCardOff, BtnKind.Danger,
                    enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                    onClick = { confirmingOnlineRefund.value = true },
                )
                onlineRefundError.value?.let { DNotice(it) }
            }
        } else if (canPay) {
            // The three buttons share the width equally, and the one that matches the current
            // payment is highlighted.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Cash/card open the host's pay screen for an unpaid order, else settle inline.
                TillButton(
                    tr("payment_cash"), modifier = Modifier.weight(1f),
                    kind = if (order.payment_status == "paid" && order.payment_method == "cash") {
                        BtnKind.Teal
                    } else {
                        BtnKind.Secondary
                    },
                    minHeight = 44.dp, enabled = !busy.value,
                    onClick = {
                        if (onOpenPay != null && order.payment_status != "paid") {
                            onOpenPay("cash")
                        } else {
                            orderDetailDialogWithStampAsk {
                                orderDetailDialogPayNow(scope, busy, repo, order, onChanged, branchId, needShiftRetry, "cash")
                            }
                        }
                    },
                )
                // Card works exactly like cash: the host's pay screen for an unpaid order,
                // otherwise an inline payment update after any stamp question.
                TillButton(
                    tr("payment_card"), modifier = Modifier.weight(1f),
                    kind = if (order.payment_status == "paid" && order.payment_method == "card") {
                        BtnKind.Teal
                    } else {
                        BtnKind.Secondary
                    },
                    minHeight = 44.dp, enabled = !busy.value,
                    onClick = {
                        if (onOpenPay != null && order.payment_status != "paid") {
                            onOpenPay("card")
                        } else {
                            orderDetailDialogWithStampAsk {
                                orderDetailDialogPayNow(scope, busy, repo, order, onChanged, branchId, needShiftRetry, "card")
                            }
                        }
                    },
                )
                // Marking the order unpaid skips the stamp question and the shift check and goes
                // straight through the shared runner.
                TillButton(
                    tr("unpaid"), modifier = Modifier.weight(1f),
                    kind = if (order.payment_status == "unpaid") {
                        BtnKind.Teal
                    } else {
                        BtnKind.Secondary
                    },
                    minHeight = 44.dp, enabled = !busy.value,
                    onClick = {
                        orderDetailDialogRun(scope, busy, onChanged) {
                            orderDetailDialogMarkUnpaid(repo, order)
                        }
                    },
                )
            }
        }

        // The QR payment is offered only when the order is unsettled, the user may pay, and the
        // server reports online payment as available (null counts as not available).
        if (!order.settled && canPay && order.online_pay_available == true) {
            DButton(tr("order_pay_qr_btn"), Icons.Outlined.QrCode2,
                modifier = Modifier.fillMaxWidth(), onClick = { showPayQr.value = true })
        }

        // Receipt for a paid order; ids starting with "h" get none.
        if (order.payment_status == "paid" && canReceipt && !order.id.startsWith("h")) {
            // The receipt dialog receives only the order id and type; it loads the receipt content
            // itself.
            DButton(tr("rc_title"), Icons.Outlined.Receipt,
                modifier = Modifier.fillMaxWidth(), onClick = { showReceipt = true })
        }

        // Fiscal receipt block — only once the order is paid, when the plugin is enabled.
        if (fiscalEnabled && order.payment_status == "paid") {
            SectionLabel(tr("fiscal_receipt_header"))
            // Issuing from this block always calls the coordinator with requested = true. The
            // refund button opens the return dialog rather than calling fiscal code directly.
            FiscalReceiptBlock(
                fiscalLive ?: FiscalUiState.NotRequested,
                fiscalServer,
                canManage,
                fiscalSelective,
                { orderDetailDialogIssueFiscalReceipt(branchId, order) },
                { showReturn.value = true },
            )
        }

        // Return of paid items, enabled while some line still has unreturned quantity.
        if (order.payment_status == "paid" && canManage) {
            // A null returned amount counts as zero, so the red returned-amount line only appears
            // after a real return.
            val returned = order.returned_amount ?: 0.0
            if (returned > 0) {
                Text(
                    tr("return_returned_amount", formatAzn(order.returned_amount ?: 0.0)),
                    style = inter(13.5.sp, color = NQ.Red),
                )
            }
            // A line is returnable while qty − returned is above zero. A line with qty 3 and
            // returned 3 adds nothing, so if every line is like that the button is disabled.
            val hasReturnable = order.items.any { it.qty - it.returned > 0 }
            DButton(tr("return_btn"), Icons.AutoMirrored.Outlined.Undo, enabled = hasReturnable,
                modifier = Modifier.fillMaxWidth(), onClick = { showReturn.value = true })
        }

    }

    // Payment needs an open cash shift: open one, then replay the pending action.
    if (needShiftRetry.value != null && branchId != null) {
        OpenShiftDialog(
            branchId,
            {
                // The lambda is read into a local before the state is cleared, because clearing
                // the state would otherwise drop the only reference to the payment to replay.
                val retry = needShiftRetry.value
                needShiftRetry.value = null
                retry?.invoke()
            },
            { needShiftRetry.value = null },
        )
    }

    // Closing the QR dialog hides it and refreshes, while its second callback only refreshes and
    // leaves it open.
    if (showPayQr.value) {
        PayQrDialog(
            order.id,
            { orderDetailDialogPayQrClosed(onChanged, showPayQr) },
            { onChanged() },
        )
    }

    // Confirming runs the online refund. Cancelling only closes the confirmation.
    if (confirmingOnlineRefund.value) {
        DConfirm(
            tr("order_online_refund_btn"),
            tr("order_online_refund_confirm"),
            tr("order_online_refund_btn"),
            true,
            { confirmingOnlineRefund.value = false },
            {
                // The helper clears the confirmation, sets busy and clears any earlier refund
                // error before it launches the request.
                orderDetailDialogRefundOnline(
                    scope, confirmingOnlineRefund, busy, onlineRefundError, repo, order, onChanged, onDismiss,
                )
            },
        )
    }

    if (showReturn.value) {
        // A finished return closes the dialog, shows the refunded amount and refreshes the host.
        ReturnDialog(
            order,
            { result -> orderDetailDialogReturned(branchId, onChanged, showReturn, result) },
            { showReturn.value = false },
        )
    }

    if (showVoid.value) {
        // A completed void closes this sheet and reports the order as deleted to the host.
        OrderVoidDialog(
            order,
            onDone = { orderDetailDialogVoided(onDeleted, showVoid) },
            onDismiss = { showVoid.value = false },
        )
    }

    if (showReceipt) {
        // The receipt dialog is closed through its own callback and changes nothing on the order.
        ReceiptDialog(order.id, order.order_type, { showReceipt = false })
    }

    if (confirmingDelete.value) {
        // A completed delete closes the confirmation before calling onDeleted.
        OrderDeleteDialog(
            order,
            onDeleted = { orderDetailDialogDeleted(onDeleted, confirmingDelete) },
            onDismiss = { confirmingDelete.value = false },
        )
    }

    // Stamp question before a pending action: scan a card, pick a guest or skip.
    askThen.value?.let { action ->
        StampAskSheet(
            order.stamp_ask ?: "",
            { orderDetailDialogStampScan(action, askThen, thenPay, scanError, askScan) },
            { orderDetailDialogStampGuest(action, askThen, thenPay, askGuest) },
            { orderDetailDialogStampSkip(action, askThen) },
            { askThen.value = null },
        )
    }

    // The scanner sheet is driven by scanBusy and scanError, and each scanned code is passed to
    // the attach-then-pay helper.
    if (askScan.value) {
        ScanCardSheet(
            scanBusy.value,
            scanError.value,
            { code ->
                orderDetailDialogCardScanned(
                    scope, scanBusy, scanError, repo, branchId, order, onChanged, askScan, thenPay, code,
                )
            },
            {
                // Cancelling the scan also drops the parked payment, so it does not run later by
                // surprise.
                askScan.value = false
                thenPay.value = null
            },
        )
    }

    // A picked guest triggers the parked payment through orderDetailDialogGuestPicked.
    if (askGuest.value) {
        GuestDialog(
            order,
            { guest -> orderDetailDialogGuestPicked(onChanged, askGuest, thenPay, guest) },
            {
                // Dismissing the picker drops the parked payment, just as cancelling the scan
                // does.
                askGuest.value = false
                thenPay.value = null
            },
        )
    }

    // This prompt is opened only by the "done" button on an unsettled order without a host pay
    // screen; both choices pay and then complete the order.
    if (showPaymentPrompt) {
        SDialog(
            title = tr("order_payment_choose_method"),
            onDismiss = { showPaymentPrompt = false },
            width = 400.dp,
        ) {
            // The fiscal checkbox appears only in selective mode, where printing is chosen per
            // payment.
            if (fiscalSelective) {
                DCheck(tr("fiscal_print_receipt"), fiscalOnPay, { fiscalOnPay = it })
            }
            // The value is captured when the prompt is composed. Outside selective mode it is
            // always false, so the payment passes requested = false to the coordinator.
            val fp = fiscalSelective && fiscalOnPay
            // The prompt closes first, then the payment runs behind any stamp question; fp is the
            // value captured from the checkbox.
            TillButton(
                tr("payment_cash"), Modifier.fillMaxWidth(), Icons.Outlined.Payments, BtnKind.Teal, 48.dp,
                onClick = {
                    showPaymentPrompt = false
                    orderDetailDialogWithStampAsk {
                        orderDetailDialogPayThenComplete(
                            scope, busy, repo, order, onChanged, onDismiss, onOrderClosedAndPaid, branchId,
                            needShiftRetry, "cash", fp = fp,
                        )
                    }
                },
            )
            // Card repeats the cash flow with method "card"; only cash payments notify the cash
            // drawer.
            TillButton(
                tr("payment_card"), Modifier.fillMaxWidth(), Icons.Outlined.CreditCard, BtnKind.Teal, 48.dp,
                onClick = {
                    showPaymentPrompt = false
                    orderDetailDialogWithStampAsk {
                        orderDetailDialogPayThenComplete(
                            scope, busy, repo, order, onChanged, onDismiss, onOrderClosedAndPaid, branchId,
                            needShiftRetry, "card", fp = fp,
                        )
                    }
                },
            )
        }
    }

}


/**
 * The order of the branches matters: the live coordinator state is checked before the server
 * record. For example, a live failure hides a server sale marked ok, and a completed refund is
 * shown in place of the sale it reversed.
 */
@Composable
private fun FiscalReceiptBlock(
    live: FiscalUiState,
    server: FiscalOrderStatus?,
    canRefund: Boolean,
    selective: Boolean,
    onIssue: () -> Unit,
    onRefund: () -> Unit,
) {
    // Either document may be missing, and a null server status leaves both null.
    val sale = server?.sale
    val refund = server?.refund
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        when {
            // While a receipt is in flight, the block shows only the pending text and offers no
            // actions.
            live is FiscalUiState.Running -> Text(
                tr("fiscal_receipt_pending"),
                style = inter(13.5.sp, FontWeight.Medium, NQ.tealText),
            )
            // An uncertain failure shows a generic uncertain message without detail, while a
            // definite failure shows the coordinator's message; both offer a retry that issues
            // again.
            live is FiscalUiState.Failed -> {
                Text(
                    if (live.uncertain) tr("fiscal_receipt_uncertain") else tr("fiscal_receipt_failed", live.message),
                    style = inter(13.5.sp, color = NQ.red),
                )
                DButton(tr("fiscal_retry"), Icons.Outlined.Refresh, modifier = Modifier.fillMaxWidth(), onClick = onIssue)
            }
            // This branch applies when no live attempt exists and the server has no successful
            // sale. It offers to issue a receipt.
            live is FiscalUiState.NotRequested && sale?.ok != true -> {
                Text(tr("fiscal_not_printed"), style = inter(13.5.sp, color = NQ.gray))
                DButton(tr("fiscal_issue"), Icons.Outlined.Receipt, BtnKind.Teal, modifier = Modifier.fillMaxWidth(), onClick = onIssue)
            }
            // A successful refund is checked before the sale, so a refunded order shows the refund
            // document number ("?" when missing) and offers no further action.
            refund?.ok == true -> Text(
                tr("fiscal_refunded", refund.doc_number ?: "?"),
                style = inter(13.5.sp, color = NQ.gray),
            )
            // A successful sale shows its document number; only managers get the button that opens
            // the return dialog.
            sale?.ok == true -> {
                Text(tr("fiscal_receipt_issued", sale.doc_number ?: "?"), style = inter(13.5.sp, FontWeight.Medium, NQ.tealText))
                if (canRefund) DButton(tr("fiscal_refund"), Icons.AutoMirrored.Outlined.Undo, modifier = Modifier.fillMaxWidth(), onClick = onRefund)
            }
            // A server sale that exists but is not ok counts as uncertain while its status is
            // "uncertain" or "running". Any other status shows its message as a failure, and both
            // cases offer a retry.
            sale != null -> {
                val uncertain = sale.status == "uncertain" || sale.status == "running"
                Text(
                    if (uncertain) tr("fiscal_receipt_uncertain") else tr("fiscal_receipt_failed", sale.message ?: ""),
                    style = inter(13.5.sp, color = NQ.red),
                )
                DButton(tr("fiscal_retry"), Icons.Outlined.Refresh, modifier = Modifier.fillMaxWidth(), onClick = onIssue)
            }
            else -> {
                // Reached for any other live state when the server has no sale. The "not printed"
                // hint is shown only in selective mode, and the issue button is always shown.
                if (selective) Text(tr("fiscal_not_printed"), style = inter(13.5.sp, color = NQ.gray))
                DButton(tr("fiscal_issue"), Icons.Outlined.Receipt, BtnKind.Teal, modifier = Modifier.fillMaxWidth(), onClick = onIssue)
            }
        }
    }
}



/** Partial order return: choose how many units of each line still owed to return, a reason, an
 *  optional comment and whether to restock; the manager PIN field appears once it is asked for. */
@Composable
fun ReturnDialog(
    order: OrderDto,
    onDone: (OrderReturnResult) -> Unit,
    onDismiss: () -> Unit,
) {
    // The return request goes through the repository, and the result is handed to onDone
    // unchanged.
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()
    // Only lines with units still owed are kept. All indices below point into this filtered list,
    // not into order.items, and the list is recomputed when a different order is passed.
    val lines = remember(order) { order.items.filter { it.qty - it.returned > 0 } }
    // An absent key means zero units. The map is not keyed on the order, so the chosen counts
    // persist across recompositions of the same dialog.
    val qty = remember { mutableStateMapOf<Int, Int>() } // index → units being returned
    // An empty key means no reason has been chosen yet, and go refuses to send.
    var reasonKey by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    var restock by remember { mutableStateOf(false) }
    // This becomes true only after the server answers with "need_approval"; from then on the PIN
    // field is shown and a non-blank PIN is sent.
    var askPin by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }

    // Net price of one unit of the line at [index].
    fun unitNet(lines: List<OrderItemLine>, index: Int): Double = unitNetAt(lines, index)

    // Sums unit net × chosen units for each line. For example, a line with net 12.0 and qty 3
    // gives 4.0 per unit, so returning 2 units adds 8.0.
    val estimate = lines.indices.sumOf { unitNet(lines, it) * (qty[it] ?: 0) }

    // Validates, then sends the request. An empty list or a missing reason only sets the error;
    // neither one sets sending.
    fun go() {
        if (lines.isEmpty()) { error = tr("return_nothing"); return }
        if (reasonKey.isBlank()) { error = tr("cash_blocked_reason"); return }
        sending = true; error = null
        // Lines are identified to the server by title and note, with the chosen quantity; lines
        // left at zero are not sent, and Gson serialises the list.
        val picked = lines.indices.filter { (qty[it] ?: 0) > 0 }
            .map { i -> mapOf("title" to lines[i].title, "note" to (lines[i].note ?: ""), "qty" to (qty[i] ?: 0)) }
        scope.launch {
            // The PIN is sent only once the server has asked for approval and one has been typed;
            // otherwise approvePin is null.
            val r = repo.orderReturn(
                order.id, Gson().toJson(picked), reasonKey,
                comment.trim(),
                restock = restock,
                approvePin = if (askPin && pin.isNotBlank()) pin else null,
            )
            // Sending is cleared before the result is handled, so the dialog becomes usable again
            // on both success and error.
            sending = false
            // A blank error message falls back to the manager-PIN text. The code "need_approval"
            // also reveals the PIN field, so the next confirm can send the PIN.
            when (r) {
                is ApiResult.Success -> onDone(r.data)
                is ApiResult.Error -> { error = r.message.ifBlank { tr("return_no_manager_pin") }; if (r.code == "need_approval") askPin = true }
            }
        }
    }

    // Confirming runs go. The button stays disabled while sending or when no line is returnable,
    // and the dialog is marked destructive.
    SDialog(
        title = tr("return_title") + " #" + order.id,
        onDismiss = onDismiss,
        onConfirm = ::go,
        confirmText = tr("return_do"),
        confirmEnabled = !sending && lines.isNotEmpty(),
        loading = sending,
        destructive = true,
        width = 560.dp,
        error = error,
    ) {
        // With no returnable lines, the dialog shows this notice and nothing else can be sent.
        if (lines.isEmpty()) Text(tr("return_nothing"), style = inter(13.5.sp, color = NQ.Gray))
        // Only lines with units still owed are listed.
        lines.forEachIndexed { i, l ->
            val max = l.qty - l.returned
            val q = qty[i] ?: 0
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    l.title,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = inter(13.5.sp, color = NQ.Black),
                    modifier = Modifier.weight(1f),
                )
                // The minus button never goes below zero.
                QtyButton(Icons.Outlined.Remove) { qty[i] = maxOf(0, q - 1) }
                Text(
                    "$q / $max",
                    style = inter(14.sp, FontWeight.Bold, NQ.Black),
                    modifier = Modifier.padding(horizontal = 8.dp),
                )
                // The plus button stops at the remaining quantity, so the count never goes above
                // max.
                QtyButton(Icons.Outlined.Add) { qty[i] = minOf(max, q + 1) }
            }
        }
        if (lines.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            DButton(tr("transfer_all"), kind = BtnKind.Ghost) {
                // "All" sets every listed line to its full remaining quantity in one step.
                lines.indices.forEach { qty[it] = lines[it].qty - lines[it].returned }
            }
            Spacer(Modifier.weight(1f))
            Text(tr("return_estimate", formatAzn(estimate)), style = inter(13.5.sp, FontWeight.SemiBold, NQ.Text2))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Reasons behave as single-choice: checking one replaces the stored key, and
            // unchecking does nothing.
            RETURN_REASONS.forEach { (k, label) -> DCheck(tr(label), reasonKey == k) { reasonKey = k } }
        }
        DInput(
            value = comment,
            onValueChange = { comment = it.take(140) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = tr("cancel_comment"),
        )
        DCheck(tr("return_restock"), restock) { restock = it }
        // Note on how the refund is paid back, by the order's payment method.
        val refundNoteKey = when {
            order.isPaidOnline -> "return_method_online"
            order.payment_method == "card" -> "return_method_card"
            order.payment_method == "debt" -> "return_method_debt"
            else -> "return_method_cash"
        }
        Text(tr(refundNoteKey), style = inter(13.sp, color = NQ.Gray))
        // The PIN field appears only after the server has asked for approval.
        if (askPin) PinField(pin, { pin = it })
    }
}


// Fiscal receipt is only issued when the order belongs to a known branch.
private fun issueFiscalReceipt(branchId: Int?, order: OrderDto, requested: Boolean = true) {
    // A null branch means no fiscal call is made. The requested flag is passed to the coordinator
    // unchanged.
    branchId?.let { FiscalCoordinator.fiscalizeOrder(order.id, it, requested) }
}

/**
 * Pays the order, then closes it as done. The second step runs only after the payment update
 * succeeds, and afterShift only changes the final toast.
 */
private fun payThenComplete(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    repo: Repository,
    order: OrderDto,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    onOrderClosedAndPaid: () -> Unit,
    branchId: Int?,
    needShiftRetry: MutableState<(() -> Unit)?>,
    method: String,
    afterShift: Boolean = false,
    fiscalPrint: Boolean = false,
) {
    // The shared busy flag stops a second pay-and-complete, or any other dialog mutation, from
    // starting while one is running.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // 1) Mark paid
        when (val p = repo.orderPaymentUpdate(order.id, "paid", method)) {
            is ApiResult.Error -> {
                // When the server reports a missing cash shift, the whole call is parked with
                // afterShift = true and the same fiscal choice. Busy is released so the shift
                // dialog can replay it.
                if (p.code == "need_cash_shift" && branchId != null) {
                    needShiftRetry.value = { payThenComplete(scope, busy, repo, order, onChanged, onDismiss, onOrderClosedAndPaid, branchId, needShiftRetry, method, afterShift = true, fiscalPrint = fiscalPrint) }
                    busy.value = false
                    return@launch
                }
                // Any other payment error stops here, and the order is not marked done.
                Toast.show(p.message); busy.value = false; return@launch
            }
            is ApiResult.Success -> Unit
        }
        // The fiscal request and the cash-drawer notice follow a successful payment even if the
        // later status update fails.
        issueFiscalReceipt(branchId, order, fiscalPrint)
        // Only cash payments notify the cash drawer, with the branch and order id.
        if (method == "cash") CashDrawer.onCashPaid(branchId, order.id)
        // 2) Then close as done.
        when (val s = repo.orderStatusUpdate(order.id, "done")) {
            is ApiResult.Success -> {
                // On success the host is refreshed, this dialog is dismissed, and the
                // closed-and-paid callback runs, in that order.
                onChanged(); onDismiss(); onOrderClosedAndPaid()
                // A payment replayed after opening a shift shows the shift-opened toast instead of
                // the ordinary one.
                Toast.show(tr(if (afterShift) "cash_opened_paid" else "order_closed_paid"))
            }
            is ApiResult.Error -> Toast.show(s.message)
        }
        // Busy is released after both the success and error paths of the status update.
        busy.value = false
    }
}


private fun readReasonKey(reasonKey: MutableState<String>): String { return reasonKey.value }
 private fun writeReasonKey(reasonKey: MutableState<String>, s: String) { reasonKey.value = s }
private fun readComment(comment: MutableState<String>): String { return comment.value }
 private fun writeComment(comment: MutableState<String>, s: String) { comment.value = s }
private fun readRestock(restock: MutableState<Boolean>): Boolean { return restock.value }
 private fun writeRestock(restock: MutableState<Boolean>, z: Boolean) { restock.value = z }
private fun readAskPin(askPin: MutableState<Boolean>): Boolean { return askPin.value }
 private fun writeAskPin(askPin: MutableState<Boolean>, z: Boolean) { askPin.value = z }
private fun readPin(pin: MutableState<String>): String { return pin.value }
 private fun writePin(pin: MutableState<String>, s: String) { pin.value = s }
private fun readError(error: MutableState<String?>): String? { return error.value }
 private fun writeError(error: MutableState<String?>, s: String?) { error.value = s }
private fun readSending(sending: MutableState<Boolean>): Boolean { return sending.value }
 private fun writeSending(sending: MutableState<Boolean>, z: Boolean) { sending.value = z }

// Net price of one unit of a line: the line's net total (or price × qty) spread over its quantity.
private fun unitNetAt(lines: List<OrderItemLine>, i: Int): Double { val l = lines[i]; return (l.net ?: l.price * l.qty) / maxOf(1, l.qty) }

private fun goReturn(lines: List<OrderItemLine>, scope: CoroutineScope, sending: MutableState<Boolean>, qty: SnapshotStateMap<Int, Int>, error: MutableState<String?>, reasonKey: MutableState<String>, comment: MutableState<String>, repo: Repository, order: OrderDto, onDone: (OrderReturnResult) -> Unit, restock: MutableState<Boolean>, askPin: MutableState<Boolean>, pin: MutableState<String>) { if (!readSending(sending) && lines.isNotEmpty()) { val picked = lines.mapIndexedNotNull { i, l -> val q = qty[i] ?: 0; if (q > 0) mapOf<String, Any?>("title" to l.title, "note" to (l.note ?: ""), "qty" to q) else null }; if (picked.isEmpty()) writeError(error, tr("return_pick")) else if (readReasonKey(reasonKey).isBlank() && readComment(comment).isBlank()) writeError(error, tr("cancel_need_reason")) else { writeSending(sending, true); writeError(error, null); scope.launch { when (val r = repo.orderReturn(order.id, Gson().toJson(picked), readReasonKey(reasonKey), readComment(comment).trim(), readRestock(restock), if (readAskPin(askPin)) readPin(pin) else null)) { is ApiResult.Success -> onDone(r.data); is ApiResult.Error -> { writeError(error, r.message); if (r.code == "need_approval") writeAskPin(askPin, true); writeSending(sending, false) } } } } } }


/** Marks the order paid; on a missing cash shift it stores a retry that pays again once the shift is open. */
private fun orderDetailDialogPayNow(
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    repo: Repository,
    order: OrderDto,
    onChanged: () -> Unit,
    branchId: Int?,
    needShiftRetryDelegate: MutableState<(() -> Unit)?>,
    method: String,
    afterShift: Boolean = false,
) {
    // Shares the busy guard with every other mutation, so the payment is ignored while another
    // request is running.
    if (isBusy(busyDelegate)) return
    setBusy(busyDelegate, true)
    scope.launch {
        // Only the payment status is changed here; unlike payThenComplete, the kitchen status
        // stays as it is.
        when (val r = repo.orderPaymentUpdate(order.id, "paid", method)) {
            is ApiResult.Success -> {
                // Inline payments always call the coordinator with requested = false.
                issueFiscalReceipt(branchId, order, false)
                if (method == "cash") CashDrawer.onCashPaid(branchId, order.id)
                onChanged()
                // The extra toast appears only when this call is a replay after opening a cash
                // shift.
                if (afterShift) Toast.show(tr("cash_opened_paid"))
            }
            is ApiResult.Error -> {
                // With a branch, a missing shift parks a replay of this same payment with
                // afterShift = true. Without a branch, the error is only toasted.
                if (r.code == "need_cash_shift" && branchId != null) {
                    setNeedShiftRetry(needShiftRetryDelegate) {
                        orderDetailDialogPayNow(
                            scope,
                            busyDelegate,
                            repo,
                            order,
                            onChanged,
                            branchId,
                            needShiftRetryDelegate,
                            method,
                            afterShift = true,
                        )
                    }
                } else {
                    Toast.show(r.message)
                }
            }
        }
        // Busy is cleared on every path, including the one that parks a shift retry, so the replay
        // is not blocked by its own guard.
        setBusy(busyDelegate, false)
    }
}

// --- Guest / G-card prompt state ----

private fun getAskThen(askThenDelegate: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return askThenDelegate.value
}

private fun setAskThen(askThenDelegate: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    askThenDelegate.value = value
}

private fun isAskGuest(askGuestDelegate: MutableState<Boolean>): Boolean {
    return askGuestDelegate.value
}

private fun setAskGuest(askGuestDelegate: MutableState<Boolean>, value: Boolean) {
    askGuestDelegate.value = value
}

private fun isAskScan(askScanDelegate: MutableState<Boolean>): Boolean {
    return askScanDelegate.value
}

private fun setAskScan(askScanDelegate: MutableState<Boolean>, value: Boolean) {
    askScanDelegate.value = value
}

private fun isScanBusy(scanBusyDelegate: MutableState<Boolean>): Boolean {
    return scanBusyDelegate.value
}

private fun setScanBusy(scanBusyDelegate: MutableState<Boolean>, value: Boolean) {
    scanBusyDelegate.value = value
}

private fun getScanError(scanErrorDelegate: MutableState<String?>): String? {
    return scanErrorDelegate.value
}

private fun setScanError(scanErrorDelegate: MutableState<String?>, value: String?) {
    scanErrorDelegate.value = value
}

private fun getThenPay(thenPayDelegate: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return thenPayDelegate.value
}

private fun setThenPay(thenPayDelegate: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    thenPayDelegate.value = value
}

/**
 * Runs the action at once; it is used when the order carries no stamp question.
 */
private fun withStampAsk(action: () -> Unit) {
    action()
}

/** A G-card was scanned: look it up, attach it to the order, then continue (pay). */
private fun orderDetailDialogScanned(
    scope: CoroutineScope,
    scanBusyDelegate: MutableState<Boolean>,
    scanErrorDelegate: MutableState<String?>,
    repo: Repository,
    branchId: Int?,
    order: OrderDto,
    onChanged: () -> Unit,
    askScanDelegate: MutableState<Boolean>,
    thenPayDelegate: MutableState<(() -> Unit)?>,
    code: String,
) {
    // Marks the scan as busy and clears the previous error before the lookup starts.
    setScanBusy(scanBusyDelegate, true)
    setScanError(scanErrorDelegate, null)
    scope.launch {
        // A null branch is sent as "0". Any lookup error shows the not-found message, not the
        // server's text.
        when (val g = repo.guestLookupBySerial((branchId ?: 0).toString(), code)) {
            is ApiResult.Error -> setScanError(scanErrorDelegate, tr("scan_guest_not_found"))
            is ApiResult.Success -> {
                // The attached value is the guest's serial, or the scanned code itself when the
                // serial comes back blank.
                val phone0 = g.data.serial.ifBlank { code }
                // The pending payment runs only if attaching to the order succeeds; an attach
                // error is shown in the scan sheet and the payment stays parked.
                when (val r = repo.orderPhoneUpdate(order.id, "", phone0)) {
                    is ApiResult.Success -> {
                        setAskScan(askScanDelegate, false)
                        // The toast names the guest, falling back to the guest's phone and then to
                        // the scanned code when those are blank.
                        Toast.show(tr("gcard_attached") + " · " + g.data.name.ifBlank { g.data.phone.ifBlank { code } })
                        onChanged()
                        // The parked payment runs once and is then cleared, so a later scan cannot
                        // repeat it.
                        getThenPay(thenPayDelegate)?.invoke()
                        setThenPay(thenPayDelegate, null)
                    }
                    is ApiResult.Error -> setScanError(scanErrorDelegate, r.message)
                }
            }
        }
        // The busy flag is cleared after every outcome, so the sheet accepts another scan after a
        // failure.
        setScanBusy(scanBusyDelegate, false)
    }
}
/** Runs an order mutation and refreshes on success, toasts errors. */
private fun orderDetailDialogRun(
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    onChanged: () -> Unit,
    block: suspend () -> ApiResult<*>,
) {
    // When a mutation is already running, the new one is dropped and not queued.
    if (isBusy(busyDelegate)) return
    setBusy(busyDelegate, true)
    scope.launch {
        // The block returns any ApiResult: success refreshes the host and an error toasts the
        // server message.
        when (val r = block()) {
            is ApiResult.Success -> onChanged()
            is ApiResult.Error -> Toast.show(r.message)
        }
        // Busy is cleared after both outcomes so the buttons re-enable.
        setBusy(busyDelegate, false)
    }
}

/**
 * Hides the QR dialog and refreshes the host, since the order may have been paid while the dialog
 * was open.
 */
private fun dismissPayQr(onChanged: () -> Unit, showPayQrDelegate: MutableState<Boolean>) {
    setShowPayQr(showPayQrDelegate, false)
    onChanged()
}

// ---- the dialog's small steps, each a named piece of OrderDetailDialog ----
private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun setBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
private fun setShowPayQr(show: MutableState<Boolean>, v: Boolean) { show.value = v }
private fun setNeedShiftRetry(retry: MutableState<(() -> Unit)?>, v: (() -> Unit)?) { retry.value = v }
/**
 * Each of these suspend helpers returns the ApiResult that orderDetailDialogRun inspects.
 */
private suspend fun orderDetailDialogToggleRush(repo: Repository, order: OrderDto) = OrderDetailsOrderDetailDialogClosure4x1x1x1(repo, order)()
private suspend fun orderDetailDialogTakeOrder(repo: Repository, order: OrderDto) = OrderDetailsOrderDetailDialogClosure5x2x1x1(repo, order)()
private suspend fun orderDetailDialogMarkUnpaid(repo: Repository, order: OrderDto) = OrderDetailsOrderDetailDialogClosure5x12x3x1x1(repo, order)()
/**
 * Used by the status buttons for every change except "done" on an unsettled order.
 */
private suspend fun orderDetailDialogSetStatus(repo: Repository, order: OrderDto, s: String) = updateOrderStatus(repo, order, s)
/**
 * Runs the action directly; inside OrderDetailDialog, calls resolve to its local function of the
 * same name, which checks the stamp question first.
 */
private fun orderDetailDialogWithStampAsk(action: () -> Unit) = withStampAsk(action)
/**
 * Uses the default requested = true, because this is an explicit issue or retry from the fiscal
 * block.
 */
private fun orderDetailDialogIssueFiscalReceipt(branchId: Int?, order: OrderDto) = issueFiscalReceipt(branchId, order)
private fun orderDetailDialogPayQrClosed(onChanged: () -> Unit, showPayQr: MutableState<Boolean>) = dismissPayQr(onChanged, showPayQr)
/**
 * Clears the confirmation and any previous refund error and sets busy before the request launches.
 * The launched closure receives the error and busy holders along with the host callbacks.
 */
private fun orderDetailDialogRefundOnline(
    scope: CoroutineScope, confirming: MutableState<Boolean>, busy: MutableState<Boolean>, error: MutableState<String?>,
    repo: Repository, order: OrderDto, onChanged: () -> Unit, onDismiss: () -> Unit,
) {
    confirming.value = false; busy.value = true; error.value = null
    scope.launch { OrderDetailsOrderDetailDialogClosure11x1x1(repo, order, onChanged, onDismiss, error, busy)(this) }
}
/**
 * Closes the return dialog, shows the refunded amount from the server result, and refreshes the
 * host.
 */
private fun orderDetailDialogReturned(branchId: Int?, onChanged: () -> Unit, showReturn: MutableState<Boolean>, result: OrderReturnResult) {
    showReturn.value = false
    Toast.show(tr("return_done", formatAzn(result.amount)))
    onChanged()
}
/**
 * The sheet is closed before the host is told the order is gone.
 */
private fun orderDetailDialogVoided(onDeleted: () -> Unit, showVoid: MutableState<Boolean>) { showVoid.value = false; onDeleted() }
private fun orderDetailDialogDeleted(onDeleted: () -> Unit, confirming: MutableState<Boolean>) { confirming.value = false; onDeleted() }
/**
 * Moves the parked action from the stamp sheet to thenPay, clears any old scan error, and opens
 * the scanner.
 */
private fun orderDetailDialogStampScan(
    action: () -> Unit, askThen: MutableState<(() -> Unit)?>, thenPay: MutableState<(() -> Unit)?>,
    scanError: MutableState<String?>, askScan: MutableState<Boolean>,
) { askThen.value = null; thenPay.value = action; scanError.value = null; askScan.value = true }
/**
 * Moves the parked action to thenPay and opens the guest picker; the stamp sheet closes at the
 * same time.
 */
private fun orderDetailDialogStampGuest(
    action: () -> Unit, askThen: MutableState<(() -> Unit)?>, thenPay: MutableState<(() -> Unit)?>, askGuest: MutableState<Boolean>,
) { askThen.value = null; thenPay.value = action; askGuest.value = true }
/**
 * Skipping the stamp question closes the sheet and runs the payment immediately.
 */
private fun orderDetailDialogStampSkip(action: () -> Unit, askThen: MutableState<(() -> Unit)?>) { askThen.value = null; action() }
private fun orderDetailDialogCardScanned(
    scope: CoroutineScope, scanBusy: MutableState<Boolean>, scanError: MutableState<String?>, repo: Repository, branchId: Int?,
    order: OrderDto, onChanged: () -> Unit, askScan: MutableState<Boolean>, thenPay: MutableState<(() -> Unit)?>, code: String,
) = orderDetailDialogScanned(scope, scanBusy, scanError, repo, branchId, order, onChanged, askScan, thenPay, code)
/**
 * Closes the picker, names the guest in the toast (falling back to the phone when the name is
 * blank), refreshes, then runs and clears the parked payment.
 */
private fun orderDetailDialogGuestPicked(
    onChanged: () -> Unit, askGuest: MutableState<Boolean>, thenPay: MutableState<(() -> Unit)?>, guest: GuestMiniDto,
) {
    askGuest.value = false
    Toast.show(tr("gcard_attached") + " · " + guest.name.ifBlank { guest.phone })
    onChanged()
    thenPay.value?.invoke(); thenPay.value = null
}
/**
 * Maps the prompt's fp flag onto payThenComplete's fiscalPrint; afterShift stays false on the
 * first attempt.
 */
private fun orderDetailDialogPayThenComplete(
    scope: CoroutineScope, busy: MutableState<Boolean>, repo: Repository, order: OrderDto, onChanged: () -> Unit,
    onDismiss: () -> Unit, onOrderClosedAndPaid: () -> Unit, branchId: Int?, needShiftRetry: MutableState<(() -> Unit)?>,
    method: String, fp: Boolean,
) = payThenComplete(scope, busy, repo, order, onChanged, onDismiss, onOrderClosedAndPaid, branchId, needShiftRetry, method, fiscalPrint = fp)

/**
 * Draws the order's items through OrderItemsContent inside the caller's column.
 */
@Composable
private fun ColumnScope.OrderDetailSummary(order: OrderDto) = with(OrderItemsContent(order)) { invoke() }
