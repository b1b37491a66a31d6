/*
 * Pairs a list of OrderItemLine entries with a total; these default to an empty list and zero.
 */
package az.noqta.desktop.staff.data.remote

data class OrderItemsResult(
    val items: List<OrderItemLine> = emptyList(),
    val total: Double = 0.0,
)
