package az.noqta.desktop.staff.ui.hall

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.TableDto

/**
 * One reload of the hall: tables, open orders (split into working and done-but-unpaid) and the
 * hall info. A failed read keeps the last data and shows its message; without a branch there is
 * nothing to load.
 */
internal suspend fun loadHallData(
    branchId: Int?,
    repo: Repository,
    tables: MutableState<List<TableDto>>,
    hall: MutableState<HallInfoDto?>,
    orders: MutableState<List<OrderDto>>,
    doneUnpaid: MutableState<List<OrderDto>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    val b = branchId?.toString() ?: run { loading.value = false; return }
    val t = repo.tableList(b)
    val o = repo.orderList(b)
    (repo.hallInfo(b) as? ApiResult.Success)?.let { hall.value = it.data }
    if (t is ApiResult.Success) tables.value = t.data.orEmpty()
    if (o is ApiResult.Success) {
        val all = o.data.orEmpty()
        orders.value = all.filter { it.status != "done" && !it.isVoid }
        doneUnpaid.value = all.filter { it.status == "done" && !it.settled }
    }
    error.value = (t as? ApiResult.Error)?.message ?: (o as? ApiResult.Error)?.message
    loading.value = false
}
