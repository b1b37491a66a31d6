/*
 * Holds one component of an order line: an id, an optional title, and a quantity that defaults to
 * one.
 */
package az.noqta.desktop.staff.data.remote

data class OrderLineComponent(
    val id: Int = 0,
    val title: String? = null,
    val qty: Int = 1,
)
