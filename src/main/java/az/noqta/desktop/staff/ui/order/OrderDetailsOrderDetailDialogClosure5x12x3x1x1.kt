/*
 * Wraps a payment update for one order id, passing "unpaid" and null to the repository, as a
 * suspend function returning its ApiResult unchanged.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

internal class OrderDetailsOrderDetailDialogClosure5x12x3x1x1(
    private val repo: Repository,
    private val order: OrderDto,
) : suspend () -> ApiResult<*> {
    override suspend fun invoke(): ApiResult<*> = repo.orderPaymentUpdate(order.id, "unpaid", null)
}
