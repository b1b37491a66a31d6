/*
 * Decides, each time the online flag is delivered, whether to load through an action that also
 * gets the load mutex or to call loadHallScreen directly. The state holders it receives are handed
 * on unchanged to whichever path runs.
 */
package az.noqta.desktop.staff.ui.hall

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.TableDto
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex

// Reacts to a change of the online flag: reloads in a new scope when online, otherwise finishes a pending load.
internal class HallScreenHallScreenClosure1x1x1(
    private val loadMutex: Mutex,
    private val branchId: Int?,
    private val repo: Repository,
    private val tables: MutableState<List<TableDto>>,
    private val hall: MutableState<HallInfoDto?>,
    private val orders: MutableState<List<OrderDto>>,
    private val doneUnpaid: MutableState<List<OrderDto>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(online: Boolean) {
        if (online) {
            // coroutineScope suspends this call until the action and every child coroutine it
            // launches have finished.
            coroutineScope(
                HallScreenHallScreenClosure1x1x1x1(loadMutex, branchId, repo, tables, hall, orders, doneUnpaid, error, loading)
            )
        } else if (loadingOf(loading)) {
            loadHallScreen(branchId, repo, tables, hall, orders, doneUnpaid, error, loading)
        }
    }
}
