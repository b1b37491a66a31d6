/*
 * Pairs a possibly null title with a fractional Double quantity.
 */
package az.noqta.desktop.staff.data.remote

data class TopItem(
    val title: String?,
    val qty: Double,
)
