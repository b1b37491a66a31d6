/*
 * Click handler that only records the order in failFor. It calls no repository method and changes
 * no other state.
 */
package az.noqta.desktop.staff.ui.courier

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.remote.OrderDto

internal class CourierScreenCourierScreenClosure2x2x1x1x3x1x7x3x1(
    private val o: OrderDto,
    private val failFor: MutableState<OrderDto?>,
) : () -> Unit {
    override fun invoke() {
        failFor.value = o
    }
}
