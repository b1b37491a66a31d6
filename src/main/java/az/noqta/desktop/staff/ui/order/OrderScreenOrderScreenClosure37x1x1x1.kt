/*
 * Reloads the current order when launched in a coroutine by passing the repository, the held order
 * id and the order state straight to reloadOrder.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import kotlinx.coroutines.CoroutineScope

internal class OrderScreenOrderScreenClosure37x1x1x1(
    private val repo: Repository,
    private val currentOrderIdDelegate: MutableState<String>,
    private val orderDelegate: MutableState<OrderDto>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reloadOrder(repo, currentOrderIdDelegate, orderDelegate)
    }
}
