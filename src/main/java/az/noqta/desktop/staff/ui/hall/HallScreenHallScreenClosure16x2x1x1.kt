/*
 * Suspending action that reads the current waiter from the hall state, records that waiter on the
 * order through the repository, and only then sets the open target to the order's name and id.
 */
package az.noqta.desktop.staff.ui.hall

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import kotlinx.coroutines.CoroutineScope

// Assigns the order to the current waiter, then opens its table.
internal class HallScreenHallScreenClosure16x2x1x1(
    private val repo: Repository,
    private val order: OrderDto,
    private val hall: MutableState<HallInfoDto?>,
    private val openTarget: MutableState<Pair<String, String>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val me = hallInfo(hall).me
        // If orderWaiter throws, the next line is never reached and openTarget keeps its old
        // value.
        repo.orderWaiter(order.id, me)
        // A null order name becomes an empty string in the pair.
        setOpenTarget(openTarget, (order.name ?: "") to order.id)
    }
}
