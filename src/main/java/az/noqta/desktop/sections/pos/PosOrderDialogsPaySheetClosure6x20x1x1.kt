/*
 * Runs as a suspend block in a coroutine scope to close an order as a staff meal. It posts the
 * order id and the picked employee id to the staff-meal close endpoint and clears the shared busy
 * flag. On success it marks the order done, shows a toast and calls onStaffClosed; on error it
 * only shows the message.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.moneyAzn

import kotlinx.coroutines.CoroutineScope

// Staff-meal charge: register against the staff account, then close the order.
internal class PosOrderDialogsPaySheetClosure6x20x1x1(
    private val order: Order,
    private val onStaffClosed: () -> Unit,
    private val staffPick: MutableState<Int>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.post(
            "panel/staff-meal-close",
            mapOf("id" to order.id, "employee_id" to staffPick.value),
        )
        // busy is cleared before branching, so it resets on both the error and the success path.
        busy.value = false
        when (r) {
            is ApiResult.Err -> { Toast.show(r.message) }
            is ApiResult.Ok -> {
                // The result of this status call is discarded, so the toast and onStaffClosed run
                // whatever it returns.
                Api.post("panel/order-status-update", mapOf("id" to order.id, "order_status" to "done"))
                // debt is taken via o and d from the "split" then "debt" keys; when it is above
                // zero, e.g. 12.5, the toast appends the sm_to_debt text and moneyAzn(12.5),
                // otherwise only sm_done shows.
                val debt = d(o(obj(r.result), "split"), "debt")
                Toast.show(tr("sm_done") + (if (debt > 0) " · " + tr("sm_to_debt") + ": " + moneyAzn(debt) else ""))
                onStaffClosed()
            }
        }
    }
}
