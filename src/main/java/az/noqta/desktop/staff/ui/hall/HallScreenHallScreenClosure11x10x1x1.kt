/*
 * Wraps loadHallScreen as a suspending function of a coroutine scope, passing along the branch id,
 * repository and every state holder so the load can write tables, hall info, orders, unpaid done
 * orders, error and loading.
 */
package az.noqta.desktop.staff.ui.hall

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.TableDto
import kotlinx.coroutines.CoroutineScope

internal class HallScreenHallScreenClosure11x10x1x1(
    private val branchId: Int?,
    private val repo: Repository,
    private val tables: MutableState<List<TableDto>>,
    private val hall: MutableState<HallInfoDto?>,
    private val orders: MutableState<List<OrderDto>>,
    private val doneUnpaid: MutableState<List<OrderDto>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored, so the load runs in whichever coroutine invokes this.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadHallScreen(branchId, repo, tables, hall, orders, doneUnpaid, error, loading)
    }
}
