/*
 * Click handler that asks courierSetStatus to move one order to "on_way". It hands over the launch
 * scope, the busy flag and the shared orders, cash and loading states that the call takes.
 */
package az.noqta.desktop.staff.ui.courier

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

import kotlinx.coroutines.CoroutineScope

internal class CourierScreenCourierScreenClosure2x2x1x1x3x1x7x1x1(
    private val o: OrderDto,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val repo: Repository,
    private val orders: MutableState<List<OrderDto>>,
    private val cash: MutableState<Double>,
    private val loading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        courierSetStatus(scope, busy, repo, orders, cash, loading, o, "on_way")
    }
}
