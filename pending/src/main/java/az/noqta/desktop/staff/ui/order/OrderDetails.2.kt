package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.CreditCardOff
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope

import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.FiscalOrderStatus
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.fiscal.FiscalUiState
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
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.ScanCardSheet
import az.noqta.desktop.ui.kit.StampAskSheet
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.playTimerText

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
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val confirmingDelete = remember { mutableStateOf(false) }
    val showVoid = remember { mutableStateOf(false) }
    var showReceipt by remember { mutableStateOf(false) }
    // A missing session does not hide the pay / receipt actions.
    val me = AppState.session
    val canPay = me?.can("pay") != false
    val canReceipt = me?.can("receipt_print") != false
    var showPaymentPrompt by remember { mutableStateOf(false) }
    // Fiscal process for this order, kept by a process-wide coordinator.
    val fiscalStates by FiscalCoordinator.states.collectAsState()
    val fiscalLive = fiscalStates[order.id]
    var fiscalEnabled by remember { mutableStateOf(false) }
    var fiscalServer by remember { mutableStateOf<FiscalOrderStatus?>(null) }
    val showReturn = remember { mutableStateOf(false) }
    val showPayQr = remember { mutableStateOf(false) }
    val confirmingOnlineRefund = remember { mutableStateOf(false) }
    val onlineRefundError = remember { mutableStateOf<String?>(null) }
    // Cached selective mode for the branch; reset when the branch changes.
    var fiscalSelective by remember(branchId) {
        mutableStateOf(branchId?.let { FiscalCoordinator.selectiveCached(it) } ?: false)
    }

    LaunchedEffect(branchId) {
        // A null branch gives false, so fiscal stays off without a branch.
        fiscalEnabled = branchId?.let { FiscalCoordinator.isEnabled(it) } == true
        // Selective mode only applies while fiscal is enabled for the branch.
        fiscalSelective = fiscalEnabled && branchId?.let { FiscalCoordinator.selectiveCached(it) } == true
    }
    // Whether paying from the prompt also prints a fiscal receipt (selective mode).
    var fiscalOnPay by remember { mutableStateOf(false) }
    // Don't refresh the server status while a receipt is in flight.
    LaunchedEffect(order.id, order.payment_status, fiscalEnabled, fiscalLive) {
        if (!fiscalEnabled || fiscalLive is FiscalUiState.Running) return@LaunchedEffect
        (repo.fiscalOrderStatus(order.id) as? ApiResult.Success)?.let { fiscalServer = it.data }
    }
    // Holds the action to replay once a shift is open; non-null also shows the shift dialog.
    val needShiftRetry = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Action waiting on the stamp question; null hides the stamp sheet.
    val askThen = remember { mutableStateOf<(() -> Unit)?>(null) }
    val askGuest = remember { mutableStateOf(false) }
    val askScan = remember { mutableStateOf(false) }
    val scanBusy = remember { mutableStateOf(false) }
    val scanError = remember { mutableStateOf<String?>(null) }
    // Action carried from the stamp sheet into the scan or guest dialog, run once a card or guest
    // is chosen.
    val thenPay = remember { mutableStateOf<(() -> Unit)?>(null) }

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
            if (canOfferDelete(order)) {
                DButton(
                    wt("order_void_title"),
                    Icons.Outlined.Block, BtnKind.Ghost,
                    enabled = !busy.value,
                    onClick = { showVoid.value = true },
                )
            } else if (canManage && canDeleteBill(order)) {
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
            Text(
                "#${order.id}", modifier = Modifier.weight(1f),
                style = inter(14.sp, FontWeight.SemiBold, NQ.Gray),
            )
            if (order.isPlay()) {
                StatusPill(order.typeLabel, NQ.TealDark)
                Spacer(Modifier.width(6.dp))
                // A null timer text shows no timer pill.
                playTimerText(order.play_secs, order.play_running == true)?.let { t ->
                    StatusPill(
                        t, if (order.play_running == true) NQ.TealDark else NQ.Gray,
                    )
                }
                Spacer(Modifier.width(6.dp))
            }
            if (!order.isVoid()) {
                StatusPill(statusLabel(order.status), statusColor(order.status))
            }
        }

        // An untaken order can be taken; a taken one shows who holds it.
        if (order.taken_by.isNullOrBlank()) {
            DButton(
                tr("take_order"),
                Icons.Outlined.PanTool, BtnKind.Teal,
                enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                onClick = { orderDetailDialogRun(scope, busy, onChanged) { orderDetailDialogTakeOrder(repo, order) } },
            )
        } else {
            Text(
                tr("order_in_progress", order.taken_by ?: ""),
                style = inter(13.5.sp, FontWeight.Medium, NQ.TealText),
            )
        }

        SoftBox {
            OrderDetailSummary(order)
        }

        // Guest phone, or a grey placeholder when there is none.
        val phoneAbsent = order.phone.isNullOrBlank()
        Text(
            order.phone?.takeIf { !it.isNullOrBlank() }?.let { prettyPhone(it) } ?: tr("new_order_guest_phone_label"),
            style = inter(13.5.sp, color = if (phoneAbsent) NQ.Gray else NQ.Black),
        )

        // Void orders get no status buttons. Kitchen staff without kitchen-status permission fall
        // back to the cashier rule; a missing session counts as having it and gets the full row.
        val statusRow = when {
            order.isVoid() -> emptyList()
            canAdvanceKitchen -> if (me?.canKitchenStatus != false) {
                listOf("new", "preparing", "done")
            } else if (order.payment_status == "paid" && order.status != "done") {
                listOf("done") // cashier may complete a paid order
            } else {
                emptyList()
            }
            order.payment_status == "paid" && order.status != "done" ->
                listOf("done") // cashier may complete a paid order
            else -> emptyList()
        }
        // Only the header is skipped when empty; the row below is emitted with no buttons.
        if (statusRow.isNotEmpty()) {
            SectionLabel(tr("status_label_header"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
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
                            if (canPay) {
                                if (onOpenPay != null) {
                                    onOpenPay("cash")
                                } else {
                                    // The fiscal choice starts unchecked each time the inline
                                    // prompt is opened from here.
                                    fiscalOnPay = false
                                }
                                showPaymentPrompt = true
                            }
                        } else {
                            orderDetailDialogRun(scope, busy, onChanged) {
                                orderDetailDialogSetStatus(repo, order, s)
                            }
                        }
                    },
                )
            }
        }

        SectionLabel(tr("payment_label_header"))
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
            // Part amounts are joined with " + " in pay_parts order; with no parts only the label
            // and colon remain.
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
        if (order.isVoid()) {
            Text(voidLabel(order.void_reason), style = inter(13.5.sp, FontWeight.SemiBold, NQ.Gray))
            // Void actor + note beneath the reason, only when present.
            val by = order.void_by
            val note = order.void_note
            if (!by.isNullOrBlank() || !note.isNullOrBlank()) {
                Text(
                    "${wt("ra_closed_by")}: ${by?.takeIf { it.isNotBlank() } ?: "—"}" +
                        (note?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                    style = inter(13.sp, color = NQ.Gray),
                )
            }
        } else if (order.isPaidOnline()) {
            // Online-paid order: read-only method, with a refund action for managers.
            Text(
                tr("payment_paid_online"),
                style = inter(13.5.sp, FontWeight.SemiBold, NQ.TealText),
            )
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

        // The QR pay option is only for orders not yet settled.
        if (!order.settled && canPay && order.online_pay_available == true) {
            DButton(tr("order_pay_qr_btn"), Icons.Outlined.QrCode2,
                modifier = Modifier.fillMaxWidth(), onClick = { showPayQr.value = true })
        }

        // Receipt for a paid order; ids starting with "h" get none.
        if (order.payment_status == "paid" && canReceipt && !order.id.startsWith("h")) {
            DButton(tr("rc_title"), Icons.Outlined.Receipt,
                modifier = Modifier.fillMaxWidth(), onClick = { showReceipt = true })
        }

        // Fiscal receipt block — only once the order is paid, when the plugin is enabled.
        if (fiscalEnabled && order.payment_status == "paid") {
            SectionLabel(tr("fiscal_receipt_header"))
            FiscalReceiptBlock(
                fiscalLive,
                fiscalServer,
                canManage,
                fiscalSelective,
                { orderDetailDialogIssueFiscalReceipt(branchId, order) },
                { showReturn.value = true },
            )
        }

        // Return of paid items, enabled while some line still has unreturned quantity.
        if (order.payment_status == "paid" && canManage) {
            val returned = order.returned_amount ?: 0.0
            // The returned amount shows only when something was returned; null counts as zero.
            if (returned > 0) {
                Text(
                    tr("return_returned_amount", formatAzn(order.returned_amount ?: 0.0)),
                    style = inter(13.5.sp, color = NQ.Red),
                )
            }
            // A line is returnable while qty exceeds returned; qty 3 with 3 returned gives 0 and
            // no longer counts. The button stays visible but disabled once every line is fully
            // returned.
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
                // Read the pending action and clear the slot before running it, so an action that
                // again finds no open shift can store itself anew without being wiped; clearing
                // also closes this dialog first.
                val retry = needShiftRetry.value
                needShiftRetry.value = null
                retry?.invoke()
            },
            { needShiftRetry.value = null },
        )
    }

    if (showPayQr.value) {
        PayQrDialog(
            order.id,
            { orderDetailDialogPayQrClosed(onChanged, showPayQr) },
            { onChanged() },
        )
    }

    if (confirmingOnlineRefund.value) {
        DConfirm(
            tr("order_online_refund_btn"),
            tr("order_online_refund_confirm"),
            tr("order_online_refund_btn"),
            true,
            { confirmingOnlineRefund.value = false },
            {
                orderDetailDialogRefundOnline(
                    scope, confirmingOnlineRefund, busy, onlineRefundError, repo, order, onChanged, onDismiss,
                )
            },
        )
    }

    if (showReturn.value) {
        ReturnDialog(
            order,
            { result -> orderDetailDialogReturned(branchId, onChanged, showReturn, result) },
            { showReturn.value = false },
        )
    }

    if (showVoid.value) {
        OrderVoidDialog(
            order,
            onVoided = { orderDetailDialogVoided(onDeleted, showVoid) },
            onDismiss = { showVoid.value = false },
        )
    }

    if (showReceipt) {
        ReceiptDialog(order.id, order.order_type, { showReceipt = false })
    }

    if (confirmingDelete.value) {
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
                // Cancelling the scan also drops the carried action so it cannot run later.
                askScan.value = false
                thenPay.value = null
            },
        )
    }

    if (askGuest.value) {
        GuestDialog(
            order,
            { guest -> orderDetailDialogGuestPicked(onChanged, askGuest, thenPay, guest) },
            {
                // Same as the scan sheet: dismissing drops the carried action.
                askGuest.value = false
                thenPay.value = null
            },
        )
    }

    if (showPaymentPrompt) {
        SDialog(
            title = tr("order_payment_choose_method"),
            onDismiss = { showPaymentPrompt = false },
            width = 400.dp,
        ) {
            if (fiscalSelective) {
                DCheck(tr("fiscal_print_receipt"), fiscalOnPay, { fiscalOnPay = it })
            }
            // Evaluated on every composition: outside selective mode fp is false even if
            // fiscalOnPay was left checked earlier.
            val fp = fiscalSelective && fiscalOnPay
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
