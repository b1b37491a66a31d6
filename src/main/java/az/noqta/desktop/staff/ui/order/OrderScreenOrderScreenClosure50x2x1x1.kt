/*
 * Runs as a suspend block that asks the repository to apply a promo code, together with the given
 * phone, to order o.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

import kotlinx.coroutines.CoroutineScope

internal class OrderScreenOrderScreenClosure50x2x1x1(
    private val repo: Repository,
    private val o: OrderDto,
    private val code: String,
    private val phone: String,
    private val onError: (String) -> Unit,
    private val order: MutableState<OrderDto?>,
    private val showDiscount: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Success stores the returned order and sets showDiscount to false; an error leaves both
        // states untouched and passes its message to onError.
        when (val r = repo.orderPromo(o.id, code, phone)) {
            is ApiResult.Success -> { order.value = r.data; showDiscount.value = false }
            is ApiResult.Error -> onError(r.message)
        }
    }
}
