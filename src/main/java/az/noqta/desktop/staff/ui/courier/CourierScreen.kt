/*
 * Shows a courier's own deliveries and the cash they hold, polls the repository for them, and lets
 * the courier take, deliver, pay for or fail each delivery. The screen keeps orders, cash, loading
 * and busy in MutableState holders, so that loadCourierOrders and courierSetStatus can write into
 * the same state the screen reads. Status changes go through a busy guard, send the delivery
 * status, and reload on success. Payment runs through CourierPayDialog: a single full cash or card
 * payment is handed back through onDirect as a status change, while other payments are recorded
 * part by part there, and onPaid fires once the order reports paid. Failure reasons are gathered
 * in a dialog before the status is sent.
 */
package az.noqta.desktop.staff.ui.courier

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.fiscal.rememberFiscalSelective
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.staff.ui.cash.OpenShiftDialog
import az.noqta.desktop.staff.ui.order.GUEST_PAY_METHODS
import az.noqta.desktop.staff.ui.order.PayDialog
import az.noqta.desktop.staff.ui.order.PayQrDialog
import az.noqta.desktop.ui.kit.Badge
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.FilterChipD
import az.noqta.desktop.ui.kit.H
import az.noqta.desktop.ui.kit.KButton
import az.noqta.desktop.ui.kit.KCard
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.Variant
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchScroll

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Courier's own queue: their deliveries plus the cash they currently hold,
 * with the status actions for each delivery.
 */
@Composable
fun CourierScreen(
    /** Branch used for fiscalization and for opening a cash shift; null skips both. */
    branchId: Int? = null,
) {
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()
    // These are kept as MutableState objects, not only as delegated vars, because the shared
    // loader and courierSetStatus take the holders themselves and write into them.
    val ordersState = remember { mutableStateOf<List<OrderDto>>(emptyList()) }
    var orders by ordersState
    val cashState = remember { mutableStateOf(0.0) }
    var cash by cashState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // A non-null payFor opens CourierPayDialog for that order. A non-null failFor opens the
    // failure-reason dialog.
    var payFor by remember { mutableStateOf<OrderDto?>(null) }
    var failFor by remember { mutableStateOf<OrderDto?>(null) }

    // The loader sets loading to false after every attempt, success or error. The spinner
    // therefore shows only until the first reply, and later reloads keep the grid on screen.
    suspend fun load() = loadCourierOrders(repo, ordersState, cashState, loadingState)

    // `onOk` runs after the status is saved, before the reload.
    fun setStatus(
        o: OrderDto, status: String, pay: String? = null, reasonKey: String? = null, reason: String? = null,
        onOk: () -> Unit = {},
    ) {
        // A second tap while a request is in flight is dropped. busy is cleared after either
        // result, so the next action is allowed once the server answers.
        if (busy) return
        busy = true
        scope.launch {
            when (val r = repo.deliveryStatus(o.id, status, pay, reasonKey, reason)) {
                is ApiResult.Success -> {
                    // onOk runs only on success and before the reload. For a delivered order this
                    // starts fiscalization before the list is refreshed.
                    onOk()
                    load(); Toast.show(tr("dlv_saved"))
                }
                is ApiResult.Error -> Toast.show(r.message)
            }
            busy = false
        }
    }

    // Reload every 30 seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // LaunchedEffect cancels this loop, including a pending delay, when the screen leaves
        // composition. The manual refresh runs load alongside it and does not reset the 30-second
        // timer.
        while (true) {
            load()
            delay(30_000)
        }
    }

    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("dlv_my_title")) {
            Row(
                Modifier.height(H).clip(RoundedCornerShape(8.dp))
                    .background(NQ.teal50).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("dlv_cash_on_me") + ": ", style = inter(13.sp, color = NQ.tealText))
                Text(formatAzn(cash), style = inter(14.sp, FontWeight.Bold, NQ.tealText))
            }
            DIconButton(Icons.Outlined.Refresh, tr("retry"), size = 36.dp) {
                scope.launch { load() }
            }
        }

        // loading is only true before the first load finishes.
        if (loading) DLoading() else {
            val gState = rememberLazyGridState()
            Box(Modifier.fillMaxSize()) {
                // Adaptive(380.dp) fits as many columns of at least 380dp as the width allows. For
                // example, a 1200dp grid less 32dp of padding gives (1168+12)/(380+12), which is
                // about 3, so it shows three columns.
                LazyVerticalGrid(
                    GridCells.Adaptive(380.dp), Modifier.touchScroll(gState),
                    gState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The empty message spans the whole row so it is centred across every column.
                    if (orders.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                        Column(
                            Modifier.fillMaxWidth().padding(40.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) { Text(tr("dlv_my_empty"), style = inter(15.sp, color = NQ.ink3)) }
                    }
                    // Keying by id keeps each card stable when polling reorders the list. Ids must
                    // be unique, because lazy grids reject duplicate keys.
                    items(orders, key = { it.id }) { o ->
                        KCard(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(tr("order_num", o.id), style = inter(14.sp, FontWeight.Bold))
                                Spacer(Modifier.width(8.dp))
                                // The badge gets the localized stage label and the raw status
                                // string.
                                Badge(stageLabel(o.status), o.status)
                                Spacer(Modifier.weight(1f))
                                Text(formatAzn(o.total), style = inter(14.sp, FontWeight.SemiBold))
                            }
                            // A delivered order that is still partly paid goes straight to payment.
                            val unpaidOnDelivery = o.status == "delivered" && o.payment_status == "partial"
                            if (o.items.isNotEmpty()) Text(o.items.joinToString(", ", transform = CourierScreenCourierScreenClosure2x2x1x1x3x1x5x1), style = inter(13.sp, color = NQ.ink2))
                            if (!o.delivery_address.isNullOrBlank()) Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.weight(1f)) { IconLine(Icons.Outlined.LocationOn, o.delivery_address, NQ.ink2) }
                                DIconButton(Icons.Outlined.Map, tr("dlv_map"), size = 32.dp, onClick = CourierScreenCourierScreenClosure2x2x1x1x3x1x6x1x1(o))
                            }
                            if (!o.phone.isNullOrBlank()) IconLine(Icons.Outlined.Phone, o.phone, NQ.ink2)
                            // The amount still due is remaining if the server gives it, otherwise
                            // total. For example, a total of 20.0 with remaining 7.5 shows 7.5; a
                            // null remaining shows 20.0.
                            val dueCap = o.remaining ?: o.total
                            // When this case applies, it replaces the take, delivered and failed
                            // buttons entirely.
                            if (unpaidOnDelivery) {
                                KButton(
                                    "${tr("pay_title")} · ${formatAzn(dueCap)}",
                                    { payFor = o },
                                    enabled = !busy, variant = Variant.Success,
                                    icon = Icons.Outlined.Payments,
                                )
                            } else {
                                // A ready order is taken out first; the delivery actions follow once it is on the way.
                                if (o.status == "ready") KButton(tr("dlv_take"), CourierScreenCourierScreenClosure2x2x1x1x3x1x7x1x1(o, scope, busyState, repo, ordersState, cashState, loadingState),
                                    enabled = !busy, variant = Variant.Outline, icon = Icons.Outlined.LocalShipping)
                                // "Delivered" does not send a status. It opens the payment dialog,
                                // and the status becomes delivered only through that dialog's
                                // onDirect or onPaid.
                                if (o.status == "on_way") {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        KButton(
                                            tr("dlv_delivered"),
                                            { payFor = o },
                                            enabled = !busy, variant = Variant.Success,
                                            icon = Icons.Outlined.Payments,
                                        )
                                        KButton(tr("dlv_failed"), { failFor = o },
                                            enabled = !busy, variant = Variant.Outline,
                                            icon = Icons.Outlined.Close)
                                    }
                                }
                            }
                        }
                    }
                }
                // The scrollbar shares gState with the grid, so both reflect the same scroll
                // position.
                VerticalScrollbar(rememberScrollbarAdapter(gState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
        }
    }

    // Mark-delivered settles payment via the courier payment dialog.
    payFor?.let { o ->
        CourierPayDialog(
            o, branchId,
            onDirect = { method, fiscal ->
                payFor = null
                // Mark delivered with the method, then fiscalize once the status is saved.
                setStatus(o, "delivered", method) {
                    // Because this is inside onOk, a failed status save never fiscalizes. With no
                    // branch, fiscalization is skipped.
                    if (branchId != null) FiscalCoordinator.fiscalizeOrder(o.id, branchId, fiscal)
                }
            },
            onPaid = { payFor = null; setStatus(o, "delivered") },
            onDismiss = { payFor = null; scope.launch { load() } },
        )
    }

    // Keying on o.id resets the chosen reason to no_answer and clears the comment whenever the
    // dialog opens for a different order.
    failFor?.let { o ->
        var key by remember(o.id) { mutableStateOf("no_answer") }
        var text by remember(o.id) { mutableStateOf("") }
        // Only "other" needs a comment. For example, key "other" with text "  " gives ok = false,
        // which disables the confirm button and makes onConfirm do nothing.
        val ok = key != "other" || text.isNotBlank()
        SDialog(
            title = tr("dlv_failed"), onDismiss = { failFor = null },
            confirmLabel = tr("dlv_failed"), onConfirm = {
                if (ok) { failFor = null
                    // The trimmed comment is sent for every reason, so it may be an empty string.
                    setStatus(o, "failed", reasonKey = key, reason = text.trim()) }
            }, confirmEnabled = ok, width = 480.dp,
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each reason key is also the suffix of its label's translation key.
                listOf("no_answer", "refused", "wrong_addr", "closed", "other").forEach { reason ->
                    FilterChipD(tr("dlv_reason_$reason"), key == reason, { key = reason })
                }
            }
            // take(200) caps the comment at 200 characters, so longer input or a paste is cut off.
            DField(tr("dlv_comment"), text, { text = it.take(200) }, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Takes payment for one order. It keeps its own copy of the order, refreshed from the server when
 * the dialog opens and on request, and from it computes the amount due. A single full cash or card
 * payment, with nothing paid yet and no tip, is passed to onDirect. Every other payment is posted
 * with orderPayPart: a partial result replaces the local order, and a paid result fiscalizes and
 * calls onPaid. A missing cash shift opens OpenShiftDialog and then repeats the same payment. When
 * showQr is set, the QR dialog is shown instead of PayDialog.
 */
@Composable
private fun CourierPayDialog(
    start: OrderDto,
    branchId: Int?,
    onDirect: (String, Boolean) -> Unit,
    onPaid: () -> Unit,
    onDismiss: () -> Unit,
) {
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()
    // Keying on start.id resets the local copy if the dialog is reused for another order.
    var order by remember(start.id) { mutableStateOf(start) }
    // busy is never cleared after onDirect, because the caller closes the dialog at that point.
    var busy by remember { mutableStateOf(false) }
    var showQr by remember { mutableStateOf(false) }
    var shiftRetry by remember { mutableStateOf<(() -> Unit)?>(null) }
    // When this is false, the fiscal toggle is hidden (null is passed) and every payment is
    // non-fiscal.
    val fiscalSelective = rememberFiscalSelective(branchId)
    var fiscalOnPay by remember { mutableStateOf(false) }

    // Fetch the current state of the order when the dialog opens.
    LaunchedEffect(start.id) {
        (repo.orderGet(start.id) as? ApiResult.Success)?.let { order = it.data }
    }

    val due = order.remaining ?: order.total

    fun pay(method: String, amount: Double, given: Double?, tip: Double, code: String?) {
        if (busy) return
        // fiscal is true only when selective fiscalization is on for the branch and the courier
        // ticked the toggle.
        val fiscal = fiscalSelective && fiscalOnPay
        // A single full cash/card payment closes the delivery directly.
        if (method in setOf("cash", "card") && order.pay_parts.isNullOrEmpty() &&
            (order.paid_amount ?: 0.0) <= 0.005 && amount >= due - 0.005 && tip <= 0.0
        ) {
            // The check uses a half-cent tolerance. For example, due 12.50 with amount 12.496
            // counts as full, and a paid_amount of 0.004 counts as nothing paid. A tip or any
            // earlier part sends the payment to the part-payment path instead.
            busy = true
            onDirect(method, fiscal)
            return
        }
        busy = true
        scope.launch {
            // For GUEST_PAY_METHODS the code goes in the last argument, otherwise in the one
            // before it. The other slot is null.
            val guest = method in GUEST_PAY_METHODS
            when (val r = repo.orderPayPart(
                order.id, method, amount, given, tip,
                if (guest) null else code, if (guest) code else null,
            )) {
                is ApiResult.Success -> {
                    // A null change counts as 0, and the change text is added to the toast only
                    // when it is positive.
                    val change = r.data.change ?: 0.0
                    val changeText = if (change > 0.0) " \u00b7 " + tr("pay_change_is", formatAzn(change)) else ""
                    // onPaid makes CourierScreen mark the order delivered with no method. Here
                    // fiscalization runs first, and only when there is a branch.
                    if (r.data.payment_status == "paid") {
                        branchId?.let { FiscalCoordinator.fiscalizeOrder(order.id, it, fiscal) }
                        Toast.show(tr("order_closed_paid") + changeText)
                        onPaid()
                    } else {
                        // Keeping the response updates due and the pay parts for the next payment.
                        // For example, a total of 30 with a part of 10 leaves remaining 20, which
                        // becomes the new due.
                        order = r.data
                        Toast.show(
                            tr(
                                "pay_part_done",
                                formatAzn(r.data.paid_amount ?: 0.0),
                                formatAzn(r.data.remaining ?: 0.0),
                            ) + changeText
                        )
                    }
                }
                is ApiResult.Error -> {
                    // Without an open cash shift, offer to open one and then retry the payment.
                    if (r.code == "need_cash_shift" && branchId != null) {
                        // The retry captures the same arguments. busy is cleared just below, so
                        // the retried call passes the guard.
                        shiftRetry = { pay(method, amount, given, tip, code) }
                    } else {
                        Toast.show(r.message)
                    }
                }
            }
            // This is reached after both success and error, so PayDialog can be used again.
            busy = false
        }
    }

    if (showQr) {
        // Closing the QR dialog returns to PayDialog, and a QR payment that completes calls
        // onPaid.
        PayQrDialog(order.id, { showQr = false }, { showQr = false; onPaid() })
    } else {
        PayDialog(
            order.total, due, order.pay_parts ?: emptyList(), false,
            order.online_pay_available == true, busy,
            { method, amount, given, tip, code -> pay(method, amount, given, tip, code) },
            {
                // The refresh is skipped while a payment is in flight. A failed fetch keeps the
                // current order.
                if (!busy) scope.launch {
                    (repo.orderGet(order.id) as? ApiResult.Success)?.let { order = it.data }
                }
            },
            { showQr = true },
            onDismiss,
            orderId = order.id,
            phone = order.phone,
            payBonus = order.pay_bonus == true,
            bonusCashback = order.pay_bonus_kind == "cashback",
            fiscalOnPay = if (fiscalSelective) fiscalOnPay else null,
            onFiscalOnPay = { fiscalOnPay = it },
        )
    }

    // The dialog appears only when there is a branch. Confirming clears shiftRetry and then
    // repeats the payment; cancelling just clears it.
    shiftRetry?.let { retry ->
        branchId?.let { bid ->
            OpenShiftDialog(bid, { shiftRetry = null; retry() }, { shiftRetry = null })
        }
    }
}

/**
 * Draws a 16dp icon, a 6dp gap and 13.5sp text, which is SemiBold when bold is set.
 */
@Composable
private fun IconLine(icon: ImageVector, text: String, color: Color, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), tint = color)
        Spacer(Modifier.width(6.dp))
        Text(text, style = inter(13.5.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, color))
    }
}

/**
 * Any status not listed falls back to the cooking label. For example, "new" shows dlv_st_cooking.
 */
private fun stageLabel(s: String) = when (s) {
    "ready" -> tr("dlv_st_ready"); "on_way" -> tr("dlv_st_on_way")
    "delivered" -> tr("dlv_st_delivered"); "failed" -> tr("dlv_st_failed")
    else -> tr("dlv_st_cooking")
}

/** Reloads the courier's deliveries and the cash they hold; a failed load shows its message. */
internal suspend fun loadCourierOrders(repo: Repository, orders: MutableState<List<OrderDto>>, cash: MutableState<Double>, loading: MutableState<Boolean>) {
    // On error, orders and cash keep their previous values and only a toast appears.
    when (val r = repo.courierMy()) {
        is ApiResult.Success -> { orders.value = r.data.orders; cash.value = r.data.cash_on_me }
        is ApiResult.Error -> Toast.show(r.message)
    }
    // This runs after both success and error, so the first-load spinner always ends.
    loading.value = false
}

/** Sets a delivery's [status] (one request at a time), then reloads. */
internal fun courierSetStatus(scope: CoroutineScope, busy: MutableState<Boolean>, repo: Repository, orders: MutableState<List<OrderDto>>,
                              cash: MutableState<Double>, loading: MutableState<Boolean>, o: OrderDto, status: String) {
    // Works like the screen's setStatus, without payment, reason or onOk arguments, and writes
    // into the holders it is given. Passing the caller's busy holder makes taps on either path
    // block each other.
    if (busy.value) return
    busy.value = true
    scope.launch {
        when (val r = repo.deliveryStatus(o.id, status, null, null, null)) {
            is ApiResult.Success -> { loadCourierOrders(repo, orders, cash, loading); Toast.show(tr("dlv_saved")) }
            is ApiResult.Error -> Toast.show(r.message)
        }
        // Cleared after either result, so the next status change is accepted.
        busy.value = false
    }
}
