/*
 * Suspend action that assigns the order to the staff member identified by hall.me through
 * WaiterOps, then refreshes the shared order state. The scope it receives is not used.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/** Assign the current user as the order's waiter, then reload the order.
 *  The toast names the employee the server reports. */
internal class OrderScreenOrderScreenClosure8x4x12x1x1(
    private val waiterOps: WaiterOps,
    private val order: OrderDto,
    private val hall: HallInfoDto,
    private val repo: Repository,
    private val currentOrderIdState: MutableState<out String?>,
    private val orderState: MutableState<OrderDto?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The Error branch shows the server's message and skips the reload, so orderState keeps
        // the order as it was before the attempt.
        when (val r = waiterOps.assign(order.id, hall.me)) {
            is ApiResult.Success -> {
                Toast.show(tr("desk_waiter_handed", r.data.employee_name))
                // Runs only after a successful assignment, and only after the toast, so the screen
                // refreshes to show the new waiter.
                reloadOrder(repo, currentOrderIdState, orderState)
            }
            is ApiResult.Error -> Toast.show(r.message)
        }
    }
}
