/*
 * Click handler that passes a map search URL for the order's delivery address to openWeb0.
 */
package az.noqta.desktop.staff.ui.courier

import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.ui.order.openWeb0

import java.net.URLEncoder

internal class CourierScreenCourierScreenClosure2x2x1x1x3x1x6x1x1(
    private val o: OrderDto,
) : () -> Unit {
    override fun invoke() {
        // A null address becomes an empty query, and URL-encoding keeps spaces and commas in the
        // address from breaking the URL.
        val q = URLEncoder.encode(o.delivery_address ?: "", "UTF-8")
        openWeb0("https://www.google.com/maps/search/?api=1&query=$q")
    }
}
