/*
 * Click handler for finishing a delivery. It either marks the order delivered or defers to a
 * payment step.
 */
package az.noqta.desktop.staff.ui.courier

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

import kotlinx.coroutines.CoroutineScope

internal class CourierScreenCourierScreenClosure2x2x1x1x3x1x7x2x1(
    private val paid: Boolean,
    private val o: OrderDto,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val repo: Repository,
    private val orders: MutableState<List<OrderDto>>,
    private val cash: MutableState<Double>,
    private val loading: MutableState<Boolean>,
    private val payFor: MutableState<OrderDto?>,
) : () -> Unit {
    override fun invoke() {
        // paid is fixed when the handler is built. A paid order goes straight to courierSetStatus
        // with "delivered". An unpaid one is only stored in payFor, and no status call is made.
        if (paid) {
            courierSetStatus(scope, busy, repo, orders, cash, loading, o, "delivered")
        } else {
            payFor.value = o
        }
    }
}
