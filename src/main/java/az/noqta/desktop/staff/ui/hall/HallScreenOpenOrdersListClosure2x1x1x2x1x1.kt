/*
 * Binds one order to the onOpen callback, so a click handler with no arguments can open that
 * order.
 */
package az.noqta.desktop.staff.ui.hall

import az.noqta.desktop.staff.data.remote.OrderDto

internal class HallScreenOpenOrdersListClosure2x1x1x2x1x1(
    private val onOpen: (OrderDto) -> Unit,
    private val o: OrderDto,
) : () -> Unit {
    override fun invoke() {
        onOpen(o)
    }
}
