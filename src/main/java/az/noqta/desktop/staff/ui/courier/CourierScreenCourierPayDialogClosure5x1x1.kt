/*
 * Suspend action that asks the repository to cancel partial payments on the held order, then shows
 * the outcome.
 */
package az.noqta.desktop.staff.ui.courier

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** Qismən ödənişi sıfırla. */
internal class CourierScreenCourierPayDialogClosure5x1x1(
    private val repo: Repository,
    private val order: MutableState<OrderDto>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // On success the returned order replaces the held one, so the dialog shows the server's
        // state. On error only a toast appears and the order stays as it was.
        when (val r = repo.orderPayPartsCancel(order.value.id)) {
            is ApiResult.Success -> order.value = r.data
            is ApiResult.Error -> Toast.show(r.message)
        }
    }
}
