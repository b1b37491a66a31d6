/*
 * When invoked, marks the order as paid by card through panel/order-payment-update and returns the
 * server's ApiResult to the caller.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

internal class PosOrderDialogsDetailsSheetClosure3x7x2x1x1(private val order: Order) : suspend () -> ApiResult {
    override suspend fun invoke(): ApiResult =
        Api.post("panel/order-payment-update",
            mapOf("id" to order.id, "payment_status" to "paid", "payment_method" to "card"))
}
