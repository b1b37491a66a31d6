/*
 * Pays an order when invoked. A pending part goes to the part-payment endpoint; otherwise the
 * whole order is marked paid with the shift's method. An error shows a toast and refreshes through
 * onChanged. A part that leaves the order unpaid stores the returned order. A completed payment
 * runs fiscal handling, and for a part it also marks the order done, may print, and calls onClose.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast

internal class PosOrdersOrderPanelClosure24x1x1(
    private val part: PendingPart?,
    private val action: PD,
    private val bid: Int,
    private val onClose: () -> Unit,
    private val onChanged: () -> Unit,
    private val orderState: MutableState<Order>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val r = if (part != null) {
            val bonusMethods = listOf("bonus", "account")
            Api.post("panel/order-pay-part", mapOf(
                "id" to orderState.value.id,
                "method" to part.method,
                "amount" to fmt2(part.amount),
                "given" to part.given?.let { fmt2(it) },
                "tip" to if (part.tip > 0) fmt2(part.tip) else null,
                // bonus/account payments send the code as the phone instead
                "code" to if (part.method in bonusMethods) null else part.code,
                "phone" to if (part.method in bonusMethods) part.code else null,
            ))
        } else {
            // With no part, action must be a PD.Shift, or this cast throws.
            Api.post("panel/order-payment-update", mapOf(
                "id" to orderState.value.id, "payment_status" to "paid",
                "payment_method" to (action as PD.Shift).method,
            ))
        }
        val ok = when (r) {
            is ApiResult.Ok -> r
            is ApiResult.Err -> { Toast.show(r.message); onChanged(); return }
        }

        // a part payment may leave the order still unpaid
        val paidNow = if (part != null) Order.of(ok.result.obj()).paid else true
        // Only part payments read paid from the response; the whole-order update counts as paid
        // once it succeeds.
        if (!paidNow) {
            orderState.value = Order.of(ok.result.obj())
            Toast.show(tr("cash_opened")); onChanged(); return
        }

        // Fiscal printing is asked for only by a part with fiscalPrint set; a whole-order payment
        // passes false.
        PosFiscal.afterPaid(orderState.value.id, bid, part?.fiscalPrint ?: false)
        Toast.show(tr("cash_opened_paid"))

        if (part == null) { onChanged(); return }

        // complete the order and print the receipt if asked
        Api.post("panel/order-status-update", mapOf("id" to orderState.value.id, "order_status" to "done"))
        if (part.printReceipt) printReceiptNow(orderState.value.id, orderState.value.type)
        onClose()
        onChanged()
    }
}
