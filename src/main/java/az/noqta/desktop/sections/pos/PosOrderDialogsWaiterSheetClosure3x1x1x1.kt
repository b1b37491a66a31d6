/*
 * Works as a suspend function that posts one order and the chosen waiter's id, then branches on
 * the result. Success shows a translated toast naming the waiter and calls onDone, while an error
 * fills errorState. busyState is written only on the error branch, so on success it keeps its
 * current value.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.WaiterOpt

import kotlinx.coroutines.CoroutineScope

// Hands the order over to the chosen waiter; on failure shows the error and clears the busy flag.
internal class PosOrderDialogsWaiterSheetClosure3x1x1x1(
    private val order: Order,
    private val w: WaiterOpt,
    private val onDone: () -> Unit,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is never used, so the request runs in whatever coroutine calls invoke.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The body sends the order id as id and the waiter's id as employee_id.
        when (val r = Api.post("panel/order-waiter", mapOf("id" to order.id, "employee_id" to w.id))) {
            is ApiResult.Ok -> { Toast.show("desk_waiter_handed".tr(w.name)); onDone() }
            is ApiResult.Err -> { errorState.value = r.message; busyState.value = false }
        }
    }
}
