/*
 * Submits a pending NewDiscPin discount using the PIN currently held in state, then either ends
 * the discount flow or keeps the PIN dialog open. On success the returned order replaces the held
 * order before finishDiscount runs. A need_approval error writes its message back into
 * newDiscPinDelegate so the dialog can show it. Any other error shows a toast and still calls
 * finishDiscount.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderTypeConfig
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

internal class OrderScreenOrderScreenClosure36x2x1x1(
    private val repo: Repository,
    private val d: NewDiscPin,
    private val pinDelegate: MutableState<String>,
    private val orderDelegate: MutableState<OrderDto?>,
    private val typeCfg: OrderTypeConfig?,
    private val canPrecheckRole: Boolean,
    private val newDiscPinDelegate: MutableState<NewDiscPin?>,
    private val autoPrecheckDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The PIN is read from state once, when the request is built, so later edits to
        // pinDelegate don't change this call.
        when (val r = repo.orderDiscount(d.id, d.kind, d.value, d.reason, pinDelegate.value)) {
            is ApiResult.Success -> {
                orderDelegate.value = r.data
                finishDiscount(typeCfg, canPrecheckRole, newDiscPinDelegate, autoPrecheckDelegate)
            }
            is ApiResult.Error -> if (r.code == "need_approval") {
                // Keep the dialog open and show the approval message
                newDiscPinDelegate.value = d.copy(error = r.message)
            } else {
                Toast.show(wt("new_order_disc_failed") + " " + r.message)
                finishDiscount(typeCfg, canPrecheckRole, newDiscPinDelegate, autoPrecheckDelegate)
            }
        }
    }
}
