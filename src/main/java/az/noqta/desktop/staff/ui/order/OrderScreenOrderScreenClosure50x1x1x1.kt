/*
 * Runs as a suspend block that asks the repository to apply a discount to order o, using the
 * captured kind, value, reason and pin.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

import kotlinx.coroutines.CoroutineScope

internal class OrderScreenOrderScreenClosure50x1x1x1(
    private val repo: Repository,
    private val o: OrderDto,
    private val kind: String,
    private val value: String,
    private val reason: String,
    private val pin: String,
    private val onError: (String) -> Unit,
    private val order: MutableState<OrderDto?>,
    private val showDiscount: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // On success the returned order replaces order.value and showDiscount is set to false; on
        // error only onError runs with the message, so both states stay as they were.
        when (val r = repo.orderDiscount(o.id, kind, value, reason, pin)) {
            is ApiResult.Success -> { order.value = r.data; showDiscount.value = false }
            is ApiResult.Error -> onError(r.message)
        }
    }
}
