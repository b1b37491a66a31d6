/*
 * Formats an order item line as its title, a space, the × sign and its quantity, for example "Tea
 * ×2".
 */
package az.noqta.desktop.staff.ui.hall

import az.noqta.desktop.staff.data.remote.OrderItemLine

internal object HallScreenOpenOrdersListClosure2x1x1x2x2x1x3x1 : (OrderItemLine) -> CharSequence {
    override fun invoke(it: OrderItemLine): CharSequence {
        return "${it.title} ×${it.qty}"
    }
}
