/*
 * Formats an item line as quantity, a × sign and title; for example, qty 2 and title Tea give "2×
 * Tea".
 */
package az.noqta.desktop.staff.ui.courier

import az.noqta.desktop.staff.data.remote.OrderItemLine

internal object CourierScreenCourierScreenClosure2x2x1x1x3x1x5x1 : Function1<OrderItemLine, CharSequence> {
    override fun invoke(it: OrderItemLine): CharSequence = "${it.qty}× ${it.title}"
}
