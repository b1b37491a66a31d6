/*
 * Sends the status string s for the order's id to the repository and returns its ApiResult.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

internal suspend fun updateOrderStatus(repo: Repository, order: OrderDto, s: String): ApiResult<*> =
    repo.orderStatusUpdate(order.id, s)
