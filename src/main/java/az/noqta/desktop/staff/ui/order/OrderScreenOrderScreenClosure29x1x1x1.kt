/*
 * Applies a percentage discount with a PIN to the given order. On success the order returned by
 * the server replaces the held order state; on error the message goes to onError.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import kotlinx.coroutines.CoroutineScope

internal class OrderScreenOrderScreenClosure29x1x1x1(
    private val pct: Double,
    private val repo: Repository,
    private val o: OrderDto,
    private val pin: String,
    private val onError: (String) -> Unit,
    private val orderDelegate: MutableState<OrderDto?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Whole percentages are sent without a fractional part
        val value = if (pct % 1.0 == 0.0) pct.toInt().toString() else pct.toString()
        // Sends kind "pct" with an empty reason. For example, pct 10.0 is sent as "10" and 12.5 as
        // "12.5".
        when (val r = repo.orderDiscount(o.id, "pct", value, "", pin)) {
            is ApiResult.Success -> orderDelegate.value = r.data
            is ApiResult.Error -> onError(r.message)
        }
    }
}
