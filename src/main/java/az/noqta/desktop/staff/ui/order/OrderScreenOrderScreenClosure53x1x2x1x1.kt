/*
 * Suspend block that only calls reloadOrder with the captured repository, current order id state
 * and order state; the coroutine scope it receives is not passed on.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

import kotlinx.coroutines.CoroutineScope

internal class OrderScreenOrderScreenClosure53x1x2x1x1(
    private val repo: Repository,
    private val currentOrderId: MutableState<String>,
    private val order: MutableState<OrderDto>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reloadOrder(repo, currentOrderId, order)
    }
}
