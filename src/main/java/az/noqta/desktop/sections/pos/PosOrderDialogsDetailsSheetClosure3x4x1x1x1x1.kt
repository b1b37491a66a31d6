/*
 * When invoked, posts the order's id and the given status string to panel/order-status-update and
 * returns the server's ApiResult; the status is sent exactly as given.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

internal class PosOrderDialogsDetailsSheetClosure3x4x1x1x1x1(
    private val order: Order,
    private val status: String,
) : suspend () -> ApiResult {
    override suspend fun invoke(): ApiResult =
        Api.post("panel/order-status-update",
            mapOf("id" to order.id, "order_status" to status))
}
