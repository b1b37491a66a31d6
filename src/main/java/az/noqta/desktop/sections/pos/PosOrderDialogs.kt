/*
 * Composable sheets for the order screen of the point of sale: paying in parts, printing a
 * receipt, cancelling a line, voiding, changing the waiter or table, setting guests and seats,
 * binding a guest, and moving or returning lines. Each sheet keeps its own remembered state and
 * guards its main action with a busy flag. That action launches a coroutine that posts to a panel
 * endpoint, clears busy, then shows the error as a toast or inline text, or calls the sheet's done
 * callback. Helpers outside the sheets take the caller's scope and MutableState objects so
 * callbacks can run them. LinePicks and picked turn per-line counts into the lines a transfer or
 * return sends.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.ui.Alignment
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Remove
import az.noqta.desktop.ui.kit.WaiterOpt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonObject
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import az.noqta.desktop.core.ClientKey
import az.noqta.desktop.core.s
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import az.noqta.desktop.core.os
import az.noqta.desktop.ui.kit.DebtPicker

/**
 * Takes a payment, whole or in parts: method, amount, cash given with its change, a gift card,
 * the receipt and fiscal flags. A closed cash shift hands the part to [onPickShift]; a paid order
 * ends in [onPay] with the fiscal flag; [onDirect] (delivery) settles through its own call instead.
 */
@Composable
internal fun PaySheet(
    order: Order, bid: Int, onOrderChange: (Order) -> Unit, onPay: (Boolean) -> Unit, onPickShift: (PendingPart) -> Unit,
    onOpenQr: () -> Unit = {}, onPaid: () -> Unit = {}, onClose: () -> Unit, onDiscount: () -> Unit = {},
    onDirect: ((String, Boolean, Boolean) -> Unit)? = null,
) {
    // Everything the sheet launches runs on this scope, so it is cancelled when the sheet leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val method = remember { mutableStateOf("cash") }
    // Keyed by order id and due, so after a part payment lowers the due the field resets to the
    // new due. For example, 20 paid of 50 makes the field show 30 again.
    val amountText = remember(order.id, order.due) { mutableStateOf(fmt2(order.due)) }
    val givenText = remember { mutableStateOf("") }
    val giftCode = remember { mutableStateOf("") }
    val giftBalance = remember { mutableStateOf<Double?>(null) }
    val giftInfo = remember { mutableStateOf("") }
    val guestInfo = remember { mutableStateOf<JsonObject?>(null) }
    val guestError = remember { mutableStateOf<String?>(null) }
    val print = remember { mutableStateOf(true) }
    val fiscal = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val tipText = remember { mutableStateOf("") }
    val discBusy = remember { mutableStateOf(false) }
    val discError = remember { mutableStateOf("") }
    val discLast = remember { mutableStateOf(0.0) }
    val discPin = remember { mutableStateOf("") }
    val staffPick = remember { mutableStateOf(0) }
    val emps = remember { mutableStateOf(listOf<JsonObject>()) }
    val cardCode = remember { mutableStateOf("") }
    val cardBusy = remember { mutableStateOf(false) }
    val cardError = remember { mutableStateOf("") }
    val card = remember { mutableStateOf<PayCardState?>(null) }
    val cardLast = remember { mutableStateOf("") }
    val cardPin = remember { mutableStateOf("") }
    // With a buffer of one, tryEmit from the click can queue a code without suspending. A second
    // code sent while one still waits in the buffer is dropped, because tryEmit then returns
    // false.
    val cardCodes = remember { MutableSharedFlow<String>(extraBufferCapacity = 1) }
    // Runs once per order id with the order and onOrderChange. The same call is handed to the card
    // collector and repeated after a card action succeeds.
    LaunchedEffect(order.id) { PosOrderDialogsPaySheetClosure6x8x1(order, onOrderChange)() }
    // Keyed by order id, so a new order builds new card operations and the effect below restarts
    // its collector on them. The branch and phone are taken when the id first appears.
    val cardOps = remember(order.id) { PayCardOps.cloud(order.id, bid, order.phone) }
    // A card typed or scanned is read once, and bound to the order.
    LaunchedEffect(cardOps) {
        // The card state is handed over under a non-null type, while this sheet still reads it as
        // nullable.
        cardCodes.collect(PayCardCodeCollector(cardCode, cardBusy, cardOps, {}, PosOrderDialogsPaySheetClosure6x8x1(order, onOrderChange), cardError,
            @Suppress("UNCHECKED_CAST") (card as MutableState<PayCardState>), cardLast))
    }
    // The staff meal's employees, with what each would eat free and owe.
    LaunchedEffect(order.id, method.value) {
        // The effect re-runs on every method change, and the empty-list check stops a refetch when
        // the cashier switches back to the staff meal. A failed call leaves the list empty, so the
        // next switch tries again.
        if (method.value == "staff_meal" && emps.value.isEmpty())
            (Api.get("panel/staff-meal-info", mapOf("id" to order.id)) as? ApiResult.Ok)?.let { emps.value = os(obj(it.result), "employees") }
    }
    // A blank or unparsable amount counts as zero, which keeps the pay button off for every method
    // but the staff meal. A blank "given" stays null, so no change is shown and none is sent.
    val amount = amountText.value.toDoubleOrNull() ?: 0.0
    val given = givenText.value.toDoubleOrNull()
    val tip = tipText.value.toDoubleOrNull() ?: 0.0
    // The checks run in a fixed order: staff meal first, then the direct path, then the cash
    // shift, and only then the part payment is posted.
    fun pay() {
        if (method.value == "staff_meal") {
            busy.value = true
            // The staff meal builds no PendingPart. The picked employee and the busy flag go to
            // the launched block instead.
            scope.launch(block = PosOrderDialogsPaySheetClosure6x20x1x1(order, onPaid, staffPick, busy))
            return
        }
        // The gift code is kept across method changes. Trimmed to blank, it becomes null, so no
        // code is sent.
        val part = PendingPart(method.value, amount, given, tip, giftCode.value.trim().ifBlank { null }, print.value, fiscal.value)
        // The direct path gets only the method and the two print flags. Amount, given, tip and
        // code are not passed, and busy is never set here.
        if (onDirect != null) { onDirect(part.method, part.printReceipt, part.fiscalPrint); return }
        busy.value = true
        scope.launch {
            // Only an explicit false stops the payment. A null result from the shift check lets
            // the post go ahead. The built part goes to onPickShift so it can be resumed with the
            // same values.
            if (PosCash.isOpen(bid) == false) { busy.value = false; onPickShift(part); return@launch }
            // Given is sent only when typed, and tip only when positive. An empty tip field or 0
            // leaves the key null.
            val r = Api.post("panel/order-pay-part", mapOf(
                "id" to order.id, "method" to part.method, "amount" to fmt2(part.amount),
                "given" to part.given?.let { fmt2(it) }, "code" to part.code, "tip" to if (part.tip > 0) fmt2(part.tip) else null,
            ))
            busy.value = false
            when (r) {
                is ApiResult.Err -> Toast.show(r.message)
                is ApiResult.Ok -> {
                    // The server's copy of the order decides what follows, not the amount sent.
                    val now = Order.of(obj(r.result))
                    // While the order is still unpaid the sheet stays open with the new order, and
                    // the amount field resets through its remember keys.
                    if (!now.paid) { onOrderChange(now); return@launch }
                    // The receipt is printed before onPay, using the id and type of the order as
                    // it was before this call.
                    if (part.printReceipt) printReceiptNow(order.id, order.type)
                    onPay(part.fiscalPrint)
                }
            }
        }
    }
    DSheet(
        title = "${tr("pay_title")} · #${order.id}", onClose = onClose, width = 520.dp,
        primaryLabel = tr("pay_btn"), primaryEnabled = (amount > 0.0 || method.value == "staff_meal") && !busy.value, primaryBusy = busy.value, onPrimary = ::pay,
    ) {
        Text("${tr("pay_due")}: ${moneyAzn(order.due)}", style = inter(16.sp, FontWeight.Bold, NQ.black))
        // A percent discount on the order; one above the cashier's limit asks for a manager's PIN.
        if (!order.paid && order.payParts.isEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                content = PosOrderDialogsPaySheetClosure6x9(order.discValue.takeIf { order.discKind == "pct" && it > 0 }, false, onDiscount, scope,
                    order, onOrderChange, discBusy, busy, discError, discLast, discPin))
            // After a refusal the PIN field appears, and paySheetApplyDisc sends the typed PIN on
            // the next tap.
            if (discError.value.isNotBlank()) {
                Text(discError.value, style = inter(13.sp, color = NQ.red))
                DField(tr("approve_pin"), discPin.value, { discPin.value = it.filter(Char::isDigit) }, numeric = true)
            }
        }
        // Debt joins only when the order offers it, and the staff meal is always last. For
        // example, with offerDebt false the list is cash, card, cert, staff_meal.
        val methods = (listOf("cash", "card", "cert") + listOfNotNull("debt".takeIf { order.offerDebt }, "staff_meal"))
            .map { it to if (it == "staff_meal") wt("sm_title") else PosLabels.method(it) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            content = PosOrderDialogsPaySheetClosure6x12(methods, method, guestInfo, guestError))
        DField(tr("pay_amount"), amountText.value, { amountText.value = decimalFilter(it) }, numeric = true)
        if (method.value == "cash") {
            DField(tr("pay_given"), givenText.value, { givenText.value = decimalFilter(it) }, numeric = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PosOrderDialogsPaySheetClosure6x25(amount, tip, givenText)(this) }
            // Change is shown only when given is strictly above amount plus tip. For example,
            // amount 18, tip 2 and given 25 show a change of 5.00.
            if (given != null && given > amount + tip) Text("${tr("pay_change")}: ${moneyAzn(given - amount - tip)}", style = inter(14.sp, FontWeight.SemiBold, NQ.tealDark))
        }
        if (method.value == "cert") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DField(tr("gift_code"), giftCode.value, { giftCode.value = it })
            // The check gets the due and the amount field along with the code and its balance and
            // info states.
            DButton(tr("gift_check"), onClick = { scope.launch(block = PosOrderDialogsPaySheetClosure6x21x2x1x1(order.due, giftCode, giftBalance, giftInfo, amountText)) })
        }
        if (giftInfo.value.isNotBlank() && method.value == "cert") PosHint(giftInfo.value)
        // A debt is written to the guest picked here.
        if (method.value == "debt") DebtPicker(order.debtGuest, { g -> scope.launch(block = PosOrderDialogsPaySheetClosure6x18x1x1(order, g, onOrderChange)) })
        if (method.value == "staff_meal") {
            PosCaption(wt("sm_pick"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PosOrderDialogsPaySheetClosure6x19(emps.value, staffPick)(this)
            }
        }
        DField(tr("pay_tip"), tipText.value, { tipText.value = decimalFilter(it) }, numeric = true)
        // The guest's loyalty card: its stamps and rewards, a reward taken or the card's discount.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            DField(tr("pay_card_code"), cardCode.value, { cardCode.value = it }, Modifier.weight(1f))
            // The code goes through the one collector instead of its own launch, so card checks
            // run one at a time.
            DButton(tr("gift_check"), enabled = !cardBusy.value, onClick = { cardCodes.tryEmit(cardCode.value) })
        }
        if (cardError.value.isNotBlank()) Text(cardError.value, style = inter(13.sp, color = NQ.red))
        card.value?.let { c ->
            PosHint("${c.name} · ${c.stamps}/${c.stampCount}" + if (c.discountPct > 0) " · ${pctText(c.discountPct)}" else "")
            // Each card action gets the card serial and the typed PIN. The error is replaced by
            // the result's error, or cleared when it has none. Only a success shows the toast and
            // reruns the order step.
            fun call(op: suspend (String, String) -> CardCall) = scope.launch {
                val r = op(c.serial, cardPin.value)
                cardError.value = r.error.orEmpty()
                if (r.ok) { Toast.show(r.title); PosOrderDialogsPaySheetClosure6x8x1(order, onOrderChange)() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (c.rewards > 0) DButton(tr("pay_card_redeem"), onClick = { call(cardOps.redeem) })
                if (c.discountPct > 0) DButton(tr("pay_card_discount"), onClick = { call(cardOps.discount) })
            }
            // The PIN field shows only after a card action fails, so a retry can carry a manager's
            // PIN.
            if (cardError.value.isNotBlank()) DField(tr("approve_pin"), cardPin.value, { cardPin.value = it.filter(Char::isDigit) }, numeric = true)
        }
        if (order.payParts.isNotEmpty()) {
            PosCaption(tr("pay_parts"))
            order.payParts.forEach { p -> Text("${PosLabels.method(p.method)} · ${moneyAzn(p.amount)}", style = inter(13.sp, color = NQ.text2)) }
            // Cancelling the paid parts is launched with the order, and the result comes back
            // through onOrderChange.
            DButton(tr("pay_parts_cancel"), onClick = { scope.launch(block = PosOrderDialogsPaySheetClosure6x31x1x1(order, onOrderChange)) })
        }
        DCheck(tr("pay_print_receipt"), print.value, { print.value = it })
        DCheck(tr("pay_fiscal"), fiscal.value, { fiscal.value = it })
        // The guest pays the order online by its QR, where the branch takes online payment.
        if (order.onlinePay) DButton(tr("order_pay_qr_btn"), Icons.Outlined.QrCode2, modifier = Modifier.fillMaxWidth(), onClick = onOpenQr)
    }
}

/** Prints the order's receipt to the printer or the browser and shows how it went. */
@Composable
internal fun ReceiptSheet(orderId: String, orderType: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    val printing = remember { mutableStateOf(false) }
    DSheet(title = "${wt("ra_print")} · #$orderId", onClose = onClose, width = 420.dp) {
        // The button reports whether the browser was chosen. The printing flag is set before the
        // launch, so a second tap sees it busy.
        PrintChoiceButton(wt("ra_print"), PosPrint.hasReceiptPrinter(orderType), printing.value) { browser ->
            printing.value = true
            scope.launch(block = PosOrderDialogsReceiptSheetClosure2x3x1x1(orderId, orderType, browser, status, printing))
        }
        status.value?.let { PosHint(it) }
    }
}

/** The reasons a line is cancelled for: key and label key. */
internal val cancelReasons: List<Pair<String, String>> = listOf(
    "guest_changed" to "cancel_reason_guest_changed", "quality" to "cancel_reason_quality",
    "long_wait" to "cancel_reason_long_wait", "waiter_error" to "cancel_reason_waiter_error", "other" to "cancel_reason_other",
)

/** A failed call's error, or null when it went through. */
internal val ApiResult.err: ApiResult.Err? get() = this as? ApiResult.Err

/**
 * These setters write through the caller's MutableState, so helpers outside a composable can
 * change sheet state.
 */
internal fun setGuestError(error: MutableState<String>, message: String) { error.value = message }
internal fun setGuestBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

/** Binds [guest] (found or just added) to [order] by phone; [onAttached] gets the phone. */
internal fun attachGuest(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, order: Order, onAttached: (String) -> Unit, guest: JsonObject) {
    // The phone is read from the guest object's "phone" field. The caller sets busy before
    // calling, and the launched post clears it for both outcomes before handling the result.
    val phone = s(guest, "phone")
    scope.launch {
        val r = Api.post("panel/order-phone-update", mapOf("id" to order.id, "phone" to phone))
        setGuestBusy(busy, false)
        when (r) {
            is ApiResult.Ok -> onAttached(phone)
            is ApiResult.Err -> setGuestError(error, r.message)
        }
    }
}

/**
 * Puts a [p] percent discount on [order] (the chosen one again takes it off); a discount over the
 * cashier's limit asks for a manager's PIN.
 */
internal fun paySheetApplyDisc(
    discPct: Double?, scope: CoroutineScope, discBusy: MutableState<Boolean>, busy: MutableState<Boolean>, discError: MutableState<String>,
    discLast: MutableState<Double>, order: Order, onOrder: (Order) -> Unit, discPin: MutableState<String>, p: Double,
) {
    // Taps are ignored while a discount or a payment is in flight.
    if (discBusy.value || busy.value) return
    // Tapping the current percent sends 0 and removes it. For example, 10 set and 10 tapped sends
    // 0, while 15 tapped sends 15. A null current percent means none is set, so any tap applies.
    val pct = if (discPct == p) 0.0 else p
    discBusy.value = true; discError.value = ""
    scope.launch {
        // The PIN is sent only when typed. A refused first try leaves the order's discount
        // unchanged, so tapping the same percent again resends it with the PIN.
        val r = Api.post("panel/order-discount", mapOf("id" to order.id, "pct" to fmt2(pct), "approve_pin" to discPin.value.ifBlank { null }))
        discBusy.value = false
        when (r) {
            is ApiResult.Ok -> { discLast.value = pct; onOrder(Order.of(obj(r.result))) }
            is ApiResult.Err -> discError.value = r.message
        }
    }
}

/** A label and its amount on one line. */
@Composable
internal fun PosRow(label: String, value: String) = Row {
    // The label takes the remaining width, so the value sits at the right edge.
    Text(label, Modifier.weight(1f), style = inter(13.sp, color = NQ.gray))
    Text(value, style = inter(13.sp, color = NQ.text2))
}

/** A percentage as shown beside a fee: "10%", "12.5%". */
internal fun pctText(pct: Double): String = numText(pct) + "%"

/** Binds the guest card [serial] to the order and says whose it is. */
internal suspend fun attachGuestCard(orderId: String, serial: String, name: String) {
    // The card is bound by serial through the same endpoint that binds a phone. Either outcome is
    // only shown as a toast.
    when (val r = Api.post("panel/order-phone-update", mapOf("id" to orderId, "serial" to serial))) {
        is ApiResult.Ok -> Toast.show(tr("scan_card_after_send", name))
        is ApiResult.Err -> Toast.show(r.message)
    }
}

/**
 * Adds the editor's new lines to [order] ([save]: without sending them to the kitchen), keeps the
 * lines it had in [setBefore] and prints the kitchen tickets of what was added.
 */
private fun sendToOrder(
    engine: PosEngine, scope: CoroutineScope, busy: MutableState<Boolean>, order: Order?, addKey: ClientKey, shop: Boolean,
    onClose: () -> Unit, setBefore: (Pair<String, List<OrderLine>>) -> Unit, save: Boolean,
) {
    // Returns quietly when there is no order, nothing new in the editor, or a send already in
    // flight.
    if (order == null || !engine.hasNew || busy.value) return
    // The items JSON is built once, and that same string is used in both the request and the
    // client key.
    val items = engine.itemsJson()
    busy.value = true
    scope.launch {
        val r = Api.post("panel/order-add-items", mapOf(
            "id" to order.id, "items" to items, "nokitchen" to if (save || shop) "1" else null,
            "client_key" to addKey.forAttempt("${order.id}|$items"),
        ))
        busy.value = false
        when (r) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> {
                // The key is marked done only after a success. On failure it is left as it was for
                // the next attempt.
                addKey.done()
                // The lines handed back are those of the order passed in, from before the add, so
                // the caller can tell the new lines apart.
                setBefore(order.id to order.items)
                if (!save && !shop) {
                    // Maps each menu item's id to its department for the kitchen tickets.
                    val depOf = engine.rawMenu.associate { it.id to it.department }
                    // Launched on the print jobs' own scope, not the scope passed in, so the
                    // tickets are not tied to its lifetime after onClose. A missing type config
                    // counts as a runner, since null is not equal to 0.
                    az.noqta.desktop.staff.printing.PrintJobs.scope.launch(block = PosNewOrderOrderEditorDialogSendClosure1x1(
                        order.items, order, order.type, order.name.ifBlank { PosLabels.type(order.type) }, engine.typeCfg?.runner != 0, depOf))
                }
                // The editor is cleared only after a success. On an error it keeps its new lines
                // for another try.
                engine.clear()
                onClose()
            }
        }
    }
}

/**
 * Takes a non-null order and records the earlier lines in addBefore.
 */
internal fun sendOrder(
    engine: PosEngine, scope: CoroutineScope, busy: MutableState<Boolean>, order: Order, addKey: ClientKey, shop: Boolean,
    onClose: () -> Unit, addBefore: MutableState<Pair<String, List<OrderLine>>?>, save: Boolean = false,
) = sendToOrder(engine, scope, busy, order, addKey, shop, onClose, { addBefore.value = it }, save)

/**
 * The same as sendOrder except the order may be null, and then sendToOrder returns without
 * sending.
 */
internal fun orderEditorSend(
    engine: PosEngine, scope: CoroutineScope, busy: MutableState<Boolean>, order: Order?, addKey: ClientKey, shop: Boolean,
    onClose: () -> Unit, addBefore: MutableState<Pair<String, List<OrderLine>>?>, save: Boolean = false,
) = sendToOrder(engine, scope, busy, order, addKey, shop, onClose, { addBefore.value = it }, save)

/** Cancels [line] in part or whole, with a reason; over the cashier's limit a manager's PIN is asked. */
@Composable
internal fun CancelLineSheet(order: Order, line: OrderLine, onDone: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The cancelled quantity starts at one and stays between 1 and the line's quantity.
    val qty = remember { mutableStateOf(1) }
    val reasonKey = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val writeoff = remember { mutableStateOf(false) }
    val askPin = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    DSheet(title = "${tr("cancel_line_title")} · ${line.title}", onClose = onClose, width = 460.dp, primaryLabel = tr("cancel_do"),
        primaryEnabled = reasonKey.value.isNotBlank() && !busy.value, primaryBusy = busy.value, onPrimary = {
            busy.value = true; error.value = null
            scope.launch(block = PosOrderDialogsCancelLineSheetClosure1x1x2(order, line, onDone, qty, reasonKey, comment, writeoff, askPin, pin, busy, error))
        }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clamped to at least one. For example, a line of 3 allows 1, 2 or 3.
            PosQtyButton(Icons.Outlined.Remove, { qty.value = maxOf(1, qty.value - 1) })
            Text("${qty.value} / ${line.qty}", style = inter(15.sp, FontWeight.Bold, NQ.black))
            PosQtyButton(Icons.Outlined.Add, { qty.value = minOf(line.qty, qty.value + 1) })
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = PosOrderDialogsCancelLineSheetClosure2x2(reasonKey))
        DField(tr("cancel_comment"), comment.value, { comment.value = it })
        DCheck(tr("cancel_writeoff"), writeoff.value, { writeoff.value = it })
        if (askPin.value) DField(tr("approve_pin"), pin.value, { pin.value = it.filter(Char::isDigit) }, numeric = true)
        PosError(error.value)
    }
}

/** Voids the whole order with a reason. */
@Composable
internal fun VoidOrderSheet(order: Order, onDone: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    DSheet(title = "${wt("order_void")} · #${order.id}", onClose = onClose, width = 460.dp, primaryLabel = wt("order_void"),
        primaryEnabled = reason.value.isNotBlank() && !busy.value, primaryBusy = busy.value, onPrimary = {
            busy.value = true
            scope.launch {
                // A blank or space-only note is sent as null.
                val r = Api.post("panel/order-void", mapOf("id" to order.id, "reason" to reason.value, "note" to note.value.trim().ifBlank { null }))
                busy.value = false
                // An error shows as a toast. A success calls onDone.
                r.err?.let { Toast.show(it.message) } ?: onDone()
            }
        }) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = PosOrderDialogsVoidOrderSheetClosure2x2(reason))
        DField(tr("cancel_comment"), note.value, { note.value = it })
    }
}

/** Hands the order to another waiter of the branch. */
@Composable
internal fun WaiterSheet(order: Order, bid: Int, onDone: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val waiters = remember { mutableStateOf(listOf<WaiterOpt>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Waiters are loaded once per branch. A failed call leaves the list empty.
    LaunchedEffect(bid) {
        (Api.get("panel/hall-info", mapOf("branch_id" to bid)) as? ApiResult.Ok)?.let { r ->
            waiters.value = az.noqta.desktop.core.os(obj(r.result), "waiters").map { WaiterOpt(az.noqta.desktop.core.i(it, "id"), s(it, "name")) }
        }
    }
    DSheet(title = "${wt("order_waiter")} · #${order.id}", onClose = onClose, width = 460.dp) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            waiters.value.forEach { w ->
                PosChoice(w.name, w.name == order.employeeName) {
                    // Taps while a change is in flight do nothing. Each new try clears the earlier
                    // error.
                    if (!busy.value) { busy.value = true; error.value = null; scope.launch(block = PosOrderDialogsWaiterSheetClosure3x1x1x1(order, w, onDone, error, busy)) }
                }
            }
        }
        PosError(error.value)
    }
}

/** Moves the whole order to another table of the branch. */
@Composable
internal fun ChangeTableSheet(order: Order, bid: Int, onDone: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tables = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // loadTables fills pairs, and only the second of each pair is used here, as the table name.
    LaunchedEffect(bid) { loadTables(bid, tables) }
    DSheet(title = "${wt("order_change_table")} · #${order.id}", onClose = onClose, width = 460.dp) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            content = PosOrderDialogsChangeTableSheetClosure3x1(tables.value.map { it.second }.filter { it != order.name }, scope, order, onDone, busy, error))
        PosError(error.value)
    }
}

/** The number of guests at the table and the seat of each line. */
@Composable
internal fun GuestsSheet(order: Order, onSaved: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts at one even when the order has no guest count.
    val guests = remember { mutableStateOf(maxOf(1, order.guests)) }
    // Seats are keyed by the line's index in the order, not by any line id.
    val seats = remember { mutableStateOf(order.items.mapIndexed { i, l -> i to l.seat }.toMap()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    DSheet(title = "${tr("ts_guests")} · #${order.id}", onClose = onClose, width = 520.dp, primaryLabel = tr("save"), primaryBusy = busy.value,
        primaryEnabled = !busy.value, onPrimary = {
            busy.value = true; error.value = null
            scope.launch(block = PosOrderDialogsGuestsSheetClosure1x1x1(guests.value, order, order.items, onSaved, error, seats, busy))
        }) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PosQtyButton(Icons.Outlined.Remove, { guests.value = maxOf(1, guests.value - 1) })
            Text("${guests.value}", style = inter(15.sp, FontWeight.Bold, NQ.black))
            // The guest count stays between 1 and 50.
            PosQtyButton(Icons.Outlined.Add, { guests.value = minOf(50, guests.value + 1) })
        }
        order.items.forEachIndexed { i, l ->
            Text("${l.qty} × ${l.title}", style = inter(13.sp, FontWeight.SemiBold, NQ.black))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = PosOrderDialogsGuestsSheetClosure2x2x1(guests, i, seats))
        }
        PosError(error.value)
    }
}

/** Binds a guest to the order by phone: a known guest's card is shown, an unknown phone is added. */
@Composable
internal fun GuestSheet(order: Order, onAttached: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val card = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Only digits count, so spaces or a plus sign in the field do not change the lookup.
    val digits = phone.value.filter(Char::isDigit)
    // Keyed on the digits, so each change clears the shown card and restarts the effect. The
    // lookup runs only from nine digits, on the formatted phone.
    LaunchedEffect(digits) { card.value = null; if (digits.length >= 9) PosOrderDialogsGuestSheetClosure4x9x1x1x1(AzPhone.format(digits), card)(this) }
    DSheet(title = "${tr("gcard_title")} · #${order.id}", onClose = onClose, width = 460.dp, primaryLabel = tr("save"),
        primaryEnabled = digits.length >= 9 && !busy.value, primaryBusy = busy.value, onPrimary = {
            busy.value = true; error.value = ""
            val c = card.value
            if (c != null) attachGuest(scope, busy, error, order, onAttached, c)
            else scope.launch(block = PosOrderDialogsGuestSheetClosure4x4x1x1(AzPhone.format(digits), scope, busy, error, order, onAttached))
        }) {
        PosPhoneField(tr("guest_phone_label"), phone.value, { phone.value = it })
        card.value?.let { c ->
            Text(s(c, "name").ifBlank { AzPhone.format(digits) }, style = inter(14.sp, FontWeight.SemiBold, NQ.black))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = PosOrderDialogsGuestSheetClosure4x5(c))
        }
        PosError(error.value)
    }
}

/** How many of each line are picked, as the `lines` of a transfer or a return. */
@Composable
private fun LinePicks(order: Order, picks: MutableState<Map<Int, Int>>) = order.items.forEachIndexed { i, l ->
    val n = picks.value[i] ?: 0
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(l.title, Modifier.weight(1f), style = inter(13.sp, color = NQ.black))
        // Adding the pair replaces that line's entry. The count stays between 0 and the line's
        // quantity.
        PosQtyButton(Icons.Outlined.Remove, { picks.value = picks.value + (i to maxOf(0, n - 1)) })
        Text("$n / ${l.qty}", style = inter(13.sp, FontWeight.Bold, NQ.black))
        PosQtyButton(Icons.Outlined.Add, { picks.value = picks.value + (i to minOf(l.qty, n + 1)) })
    }
}

/**
 * Lines are kept in order, lines picked zero times are skipped, and each line is sent by title and
 * note, not by an id.
 */
private fun picked(order: Order, picks: Map<Int, Int>): List<Map<String, Any?>> = order.items.mapIndexedNotNull { i, l ->
    (picks[i] ?: 0).takeIf { it > 0 }?.let { mapOf("title" to l.title, "note" to l.note, "qty" to it) }
}

/** Moves the picked lines to another table (its open order, or a new one there). */
@Composable
internal fun TransferSheet(order: Order, bid: Int, onDone: (Order?) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A transfer starts with every line fully picked, while a return starts with none.
    val picks = remember { mutableStateOf(order.items.indices.associateWith { order.items[it].qty }) }
    val tables = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val target = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(bid) { loadTables(bid, tables) }
    // Recomputed on each composition, so the button follows the picks at once.
    val lines = picked(order, picks.value)
    DSheet(title = "${tr("transfer_title")} · #${order.id}", onClose = onClose, width = 520.dp, primaryLabel = tr("transfer_do"),
        primaryEnabled = lines.isNotEmpty() && target.value.isNotBlank() && !busy.value, primaryBusy = busy.value, onPrimary = {
            busy.value = true; error.value = ""
            scope.launch(block = PosOrderDialogsTransferSheetClosure2x1x1(order, lines, onDone, target, error, busy))
        }) {
        LinePicks(order, picks)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Targets are stored as "new:" plus the table name, and only such targets are offered
            // here.
            tables.value.map { it.second }.filter { it != order.name }.forEach { t -> PosChoice(t, target.value == "new:$t") { target.value = "new:$t" } }
        }
        PosError(error.value)
    }
}

/** Returns the picked lines of a paid order, with a reason; the goods may go back to stock. */
@Composable
internal fun ReturnSheet(order: Order, bid: Int, onDone: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // A return starts empty, so nothing is returned until lines are picked.
    val picks = remember { mutableStateOf(mapOf<Int, Int>()) }
    val reasonKey = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    // Goods go back to stock unless this is unticked.
    val restock = remember { mutableStateOf(true) }
    val askPin = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val lines = picked(order, picks.value)
    DSheet(title = "${tr("return_title")} · #${order.id}", onClose = onClose, width = 520.dp, primaryLabel = tr("return_do"),
        primaryEnabled = lines.isNotEmpty() && reasonKey.value.isNotBlank() && !busy.value, primaryBusy = busy.value, onPrimary = {
            busy.value = true; error.value = ""
            scope.launch(block = PosOrderDialogsReturnSheetClosure1x1x1(order, lines, bid, onDone, reasonKey, comment, restock, askPin, pin, busy, error))
        }) {
        LinePicks(order, picks)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = PosOrderDialogsReturnSheetClosure2x3(reasonKey))
        DField(tr("cancel_comment"), comment.value, { comment.value = it })
        DCheck(tr("return_restock"), restock.value, { restock.value = it })
        if (askPin.value) DField(tr("approve_pin"), pin.value, { pin.value = it.filter(Char::isDigit) }, numeric = true)
        PosError(error.value)
    }
}

/** The order's details with quick actions: take it, set its stage, mark it paid or unpaid. */
@Composable
internal fun DetailsSheet(order: Order, onChanged: () -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Every quick action shares one outcome: an error becomes a toast, and a success calls
    // onChanged.
    fun run(call: suspend () -> ApiResult) { scope.launch { call().err?.let { Toast.show(it.message) } ?: onChanged() } }
    DSheet(title = "#${order.id} · ${PosLabels.type(order)}", onClose = onClose, width = 460.dp) {
        // Blank parts are dropped, so no empty separator shows.
        Text(listOf(order.name, order.employeeName, order.created).filter { it.isNotBlank() }.joinToString(" · "), style = inter(13.sp, color = NQ.gray))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            DButton(tr("order_take"), onClick = { run(PosOrderDialogsDetailsSheetClosure3x2x1x1(order)) })
            // The order's current status gets no button.
            listOf("new", "preparing", "done").filter { it != order.status }.forEach { st ->
                DButton(PosLabels.status(st), onClick = { run(PosOrderDialogsDetailsSheetClosure3x4x1x1x1x1(order, st)) })
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // An unpaid order offers marking it paid by cash or card. A paid one offers only
            // marking it unpaid.
            if (!order.paid) {
                DButton(PosLabels.method("cash"), onClick = { run(PosOrderDialogsDetailsSheetClosure3x7x1x1x1(order)) })
                DButton(PosLabels.method("card"), onClick = { run(PosOrderDialogsDetailsSheetClosure3x7x2x1x1(order)) })
            } else DButton(wt("order_mark_unpaid"), onClick = { run(PosOrderDialogsDetailsSheetClosure3x7x3x1x1(order)) })
        }
    }
}
