/*
 * Wraps the rush toggle for one order id as a suspend function that returns the repository's
 * ApiResult unchanged for the caller to inspect.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

internal class OrderDetailsOrderDetailDialogClosure4x1x1x1(
    private val repo: Repository,
    private val order: OrderDto,
) : suspend () -> ApiResult<*> {
    override suspend fun invoke(): ApiResult<*> = repo.orderRushToggle(order.id)
}
