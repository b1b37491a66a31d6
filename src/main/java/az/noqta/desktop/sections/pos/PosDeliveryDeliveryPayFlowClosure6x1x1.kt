/*
 * Pays one pending part of a delivery order by posting it to "panel/order-pay-part" and then
 * branches on the server's copy of the order. If that copy reports the order fully paid, it shows
 * a toast, prints a receipt if asked, and hands off to deliveryPayFlowPaidNow with the part's
 * fiscal print flag. Otherwise the saved order replaces orderState, so later parts start from the
 * updated order. Errors only show the server message.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/** Pays a delivery order with one method. */
internal class PosDeliveryDeliveryPayFlowClosure6x1x1(
    private val part: PendingPart,
    private val order: Order,
    private val branchId: Int,
    private val onPaid: () -> Unit,
    private val orderState: MutableState<Order?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // bonus / account parts send the entered code as a phone number
        val freeCash = part.method == "bonus" || part.method == "account"
        // Amounts go through fmt2. Given and tip are sent as null when absent or not positive; for
        // example, a tip of 0.0 sends null.
        val r = Api.post(
            "panel/order-pay-part",
            mapOf(
                "id" to order.id, "method" to part.method,
                "amount" to fmt2(part.amount),
                "given" to part.given?.let { fmt2(it) },
                "tip" to if (part.tip > 0.0) fmt2(part.tip) else null,
                "code" to if (freeCash) null else part.code,
                "phone" to if (freeCash) part.code else null,
            )
        )
        when (r) {
            is ApiResult.Ok -> {
                val saved = Order.of(r.result.obj())
                // The decision rests on the order the server returns, not on the local order
                // passed in.
                if (saved.paid) {
                    Toast.show(tr("cash_opened_paid"))
                    if (part.printReceipt) printReceiptNow(order.id, order.type)
                    deliveryPayFlowPaidNow(order, branchId, onPaid, part.fiscalPrint)
                } else {
                    orderState.value = saved
                    Toast.show(tr("cash_opened"))
                }
            }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
