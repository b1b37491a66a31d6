/*
 * Posts the order id to the pay-parts cancel endpoint inside a coroutine. On success it builds an
 * Order from the result object and hands it to onOrder; on error it only shows the message in a
 * toast.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

// Cancels the split payment parts; the returned order is passed on.
internal class PosOrderDialogsPaySheetClosure6x31x1x1(
    private val order: Order,
    private val onOrder: (Order) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.post("panel/order-pay-parts-cancel", mapOf("id" to order.id))
        // onOrder receives the order built from the response, not the order held here.
        when (r) {
            is ApiResult.Ok -> onOrder(Order.of(obj(r.result)))
            is ApiResult.Err -> { Toast.show(r.message) }
        }
    }
}
