/*
 * Marks the order unpaid through panel/order-payment-update; unlike the paid variants, it sends no
 * payment_method field.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

internal class PosOrderDialogsDetailsSheetClosure3x7x3x1x1(private val order: Order) : suspend () -> ApiResult {
    override suspend fun invoke(): ApiResult =
        Api.post("panel/order-payment-update",
            mapOf("id" to order.id, "payment_status" to "unpaid"))
}
