package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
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
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    val method = remember { mutableStateOf("cash") }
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
    LaunchedEffect(order.id) { PosOrderDialogsPaySheetClosure6x8x1(order, onOrderChange)() }
    val amount = amountText.value.toDoubleOrNull() ?: 0.0
    val given = givenText.value.toDoubleOrNull()
    fun pay() {
        val part = PendingPart(method.value, amount, given, 0.0, giftCode.value.trim().ifBlank { null }, print.value, fiscal.value)
        if (onDirect != null) { onDirect(part.method, part.printReceipt, part.fiscalPrint); return }
        busy.value = true
        scope.launch {
            if (PosCash.isOpen(bid) == false) { busy.value = false; onPickShift(part); return@launch }
            val r = Api.post("panel/order-pay-part", mapOf(
                "id" to order.id, "method" to part.method, "amount" to fmt2(part.amount),
                "given" to part.given?.let { fmt2(it) }, "code" to part.code,
            ))
            busy.value = false
            when (r) {
                is ApiResult.Err -> Toast.show(r.message)
                is ApiResult.Ok -> {
                    val now = Order.of(obj(r.result))
                    if (!now.paid) { onOrderChange(now); return@launch }
                    if (part.printReceipt) printReceiptNow(order.id, order.type)
                    onPay(part.fiscalPrint)
                }
            }
        }
    }
    DSheet(
        title = "${tr("pay_title")} · #${order.id}", onClose = onClose, width = 520.dp,
        primaryLabel = tr("pay_btn"), primaryEnabled = amount > 0.0 && !busy.value, primaryBusy = busy.value, onPrimary = ::pay,
    ) {
        Text("${tr("pay_due")}: ${moneyAzn(order.due)}", style = inter(16.sp, FontWeight.Bold, NQ.black))
        val methods = listOf("cash", "card", "cert").map { it to PosLabels.method(it) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
            content = PosOrderDialogsPaySheetClosure6x12(methods, method, guestInfo, guestError))
        DField(tr("pay_amount"), amountText.value, { amountText.value = decimalFilter(it) }, numeric = true)
        if (method.value == "cash") {
            DField(tr("pay_given"), givenText.value, { givenText.value = decimalFilter(it) }, numeric = true)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PosOrderDialogsPaySheetClosure6x25(amount, 0.0, givenText)(this) }
            if (given != null && given > amount) Text("${tr("pay_change")}: ${moneyAzn(given - amount)}", style = inter(14.sp, FontWeight.SemiBold, NQ.tealDark))
        }
        if (method.value == "cert") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DField(tr("gift_code"), giftCode.value, { giftCode.value = it })
            DButton(tr("gift_check"), onClick = { scope.launch(block = PosOrderDialogsPaySheetClosure6x21x2x1x1(order.due, giftCode, giftBalance, giftInfo, amountText)) })
        }
        if (giftInfo.value.isNotBlank() && method.value == "cert") PosHint(giftInfo.value)
        if (order.payParts.isNotEmpty()) {
            PosCaption(tr("pay_parts"))
            order.payParts.forEach { p -> Text("${PosLabels.method(p.method)} · ${moneyAzn(p.amount)}", style = inter(13.sp, color = NQ.text2)) }
            DButton(tr("pay_parts_cancel"), onClick = { scope.launch(block = PosOrderDialogsPaySheetClosure6x31x1x1(order, onOrderChange)) })
        }
        DCheck(tr("pay_print_receipt"), print.value, { print.value = it })
        DCheck(tr("pay_fiscal"), fiscal.value, { fiscal.value = it })
    }
}

/** Prints the order's receipt to the printer or the browser and shows how it went. */
@Composable
internal fun ReceiptSheet(orderId: String, orderType: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    val printing = remember { mutableStateOf(false) }
    DSheet(title = "${wt("ra_print")} · #$orderId", onClose = onClose, width = 420.dp) {
        PrintChoiceButton(wt("ra_print"), PosPrint.hasReceiptPrinter(orderType), printing.value) { browser ->
            printing.value = true
            scope.launch(block = PosOrderDialogsReceiptSheetClosure2x3x1x1(orderId, orderType, browser, status, printing))
        }
        status.value?.let { PosHint(it) }
    }
}
