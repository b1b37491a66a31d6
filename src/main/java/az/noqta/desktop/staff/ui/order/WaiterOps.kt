/*
 * Holds two suspend lambdas as constructor parameters, so callers can pass their own; live wires
 * both to the shared StaffNet repository.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderWaiterResult

class WaiterOps(
    val info: suspend () -> ApiResult<HallInfoDto>,
    val assign: suspend (String, Int) -> ApiResult<OrderWaiterResult>,
) {
    companion object {
        fun live(branchId: Int): WaiterOps {
            val repo = StaffNet.repository
            return WaiterOps(
                info = { repo.hallInfo(branchId.toString()) },
                assign = { id, eid -> repo.orderWaiter(id, eid) },
            )
        }
    }
}
