/*
 * Suspend action that reloads the courier's orders by handing the repository and the shared
 * orders, cash and loading states to loadCourierOrders. It ignores its scope argument.
 */
package az.noqta.desktop.staff.ui.courier

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

import kotlinx.coroutines.CoroutineScope

internal class CourierScreenCourierScreenClosure2x1x2x1x1(
    private val repo: Repository,
    private val orders: MutableState<List<OrderDto>>,
    private val cash: MutableState<Double>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadCourierOrders(repo, orders, cash, loading)
    }
}
