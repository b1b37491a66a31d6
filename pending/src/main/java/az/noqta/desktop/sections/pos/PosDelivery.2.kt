package az.noqta.desktop.sections.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject

@Composable
private fun DeliveryPayFlow(
    orderId: String,
    bid: Int,
    onDirect: (OrderId: String, paid: Boolean, consent: Boolean) -> Unit,
    onPaid: () -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on orderId, so switching orders clears the loaded order, the current view and the
    // picked shift part.
    val order = remember(orderId) { mutableStateOf<Order?>(null) }
    // pay | qr | shift | disc
    val view = remember(orderId) { mutableStateOf("pay") }
    val shift = remember(orderId) { mutableStateOf<PendingPart?>(null) }
    // Sifarişi yüklə. PaySheet aşağıda yalnız order != null olduqda çəkilir.
    LaunchedEffect(orderId) {
        when (val r = Api.get("panel/order-get", mapOf("id" to orderId))) {
            is ApiResult.Ok -> order.value = Order.of(r.result.obj())
            is ApiResult.Err -> {
                // A failed load shows the error message, then closes the whole flow.
                Toast.show(r.message)
                onClose()
            }
        }
    }
    // Nothing is drawn until the order has loaded, so every sheet below can rely on a non-null
    // order.
    val o = order.value ?: return
    when (view.value) {
        "qr" -> PayQrSheet(
            orderId = o.id, onDone = { onPaid() }, onBack = { view.value = "pay" },
        )
        "disc" -> DiscountSheet(
            order = o, onChanged = { order.value = it }, onClose = { view.value = "pay" },
        )
        "shift" -> OpenShiftSheet(
            bid = bid, onDone = { shiftPaidAction(scope, shift, view, o, bid, onPaid, order) },
            onClose = { shift.value = null; view.value = "pay" },
        )
        else -> PaySheet(
            order = o, bid = bid,
            onOrderChange = { order.value = it },
            onPay = { payWithFlag(o, bid, onPaid, it) },
            onPickShift = { selectShiftPart(shift, view, it) },
            onOpenQr = { view.value = "qr" },
            onPaid = { onPaid() },
            onClose = onClose,
            onDiscount = { view.value = "disc" },
            onDirect = onDirect,
        )
    }
}

/**
 * Rounds to one decimal, e.g. 12.34 gives round(123.4) = 123, then 12.3. A missing key shows an em
 * dash instead of a number.
 */
internal fun minText(o: JsonObject, k: String): String =
    if (o.has(k)) numText(Math.round(o.d(k) * 10) / 10.0) else "\u2014"
