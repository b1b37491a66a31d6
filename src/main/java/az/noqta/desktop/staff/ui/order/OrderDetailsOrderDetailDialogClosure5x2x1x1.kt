/*
 * Wraps the take request for one order id as a suspend function returning the repository's
 * ApiResult unchanged, leaving result handling to the caller.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

internal class OrderDetailsOrderDetailDialogClosure5x2x1x1(
    private val repo: Repository,
    private val order: OrderDto,
) : suspend () -> ApiResult<*> {
    override suspend fun invoke(): ApiResult<*> = repo.orderTake(order.id)
}
