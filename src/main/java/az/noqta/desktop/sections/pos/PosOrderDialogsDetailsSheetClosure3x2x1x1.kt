/*
 * Wraps a suspend call that posts the order's id to panel/order-take and returns the ApiResult
 * unchanged.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

// Sifarişi növbəyə al (panel/order-take)
internal class PosOrderDialogsDetailsSheetClosure3x2x1x1(private val order: Order) : suspend () -> ApiResult {
    override suspend fun invoke(): ApiResult =
        Api.post("panel/order-take", mapOf("id" to order.id))
}
