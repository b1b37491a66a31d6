package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj

/** Re-fetch the order's full detail and hand it to [onOrder]. Quiet no-op on failure. */
internal class PosOrderDialogsPaySheetClosure6x8x1(
    private val order: Order,
    private val onOrder: (Order) -> Unit
) : suspend () -> Unit {
    override suspend fun invoke() {
        val r = Api.get("panel/order-get", mapOf("id" to order.id))
        if (r is ApiResult.Ok) {
            // A missing result, an unparsable object or an empty id all count as failure, so a
            // partial order never replaces the shown one.
            val full = r.result?.let { obj(it) }?.let { Order.of(it) }; if (full != null && full.id.isNotEmpty()) onOrder(full)
        }
    }
}
