/*
 * Requests an online refund for one order and reports the outcome through shared Compose state and
 * the dialog's callbacks, taking whichever branch matches the returned ApiResult.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import kotlinx.coroutines.CoroutineScope

internal class OrderDetailsOrderDetailDialogClosure11x1x1(
    private val repo: Repository,
    private val order: OrderDto,
    private val onChanged: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onlineRefundError: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        when (val r = repo.orderOnlineRefund(order.id)) {
            is ApiResult.Success -> {
                // On success, onChanged runs first and onDismiss after it.
                onChanged(); onDismiss()
            }

            is ApiResult.Error -> onlineRefundError.value = r.message
        }
        // Runs after both the success and error branches, so the busy flag ends false whichever
        // result comes back.
        busy.value = false
    }
}
