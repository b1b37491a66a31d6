/*
 * Suspend action with the same effect as CourierScreenCourierScreenClosure2x1x2x1x1. It hands the
 * repository and the orders, cash and loading states to loadCourierOrders and ignores its scope.
 */
package az.noqta.desktop.staff.ui.courier

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

import kotlinx.coroutines.CoroutineScope

internal class CourierScreenCourierScreenClosure3x3x1x1(
    private val repo: Repository,
    private val orders: MutableState<List<OrderDto>>,
    private val cash: MutableState<Double>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadCourierOrders(repo, orders, cash, loading)
    }
}
