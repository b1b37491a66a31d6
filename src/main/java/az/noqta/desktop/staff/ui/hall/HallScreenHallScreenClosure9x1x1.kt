/*
 * Wraps one call to hallScreenLoad as a suspend function that takes a CoroutineScope, so the load
 * can be handed around as a value and started from a coroutine.
 */
package az.noqta.desktop.staff.ui.hall

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.TableDto
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the branch id, the repository and six MutableState holders for tables, hall, orders,
 * done-unpaid orders, error text and the loading flag.
 */
internal class HallScreenHallScreenClosure9x1x1(
    private val branchId: Int?,
    private val repo: Repository,
    private val tables: MutableState<List<TableDto>>,
    private val hall: MutableState<HallInfoDto?>,
    private val orders: MutableState<List<OrderDto>>,
    private val doneUnpaid: MutableState<List<OrderDto>>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The holders are passed by reference, so any writes made through them reach the same
        // state objects that the creator of this wrapper reads.
        hallScreenLoad(branchId, repo, tables, hall, orders, doneUnpaid, error, loading)
    }
}
