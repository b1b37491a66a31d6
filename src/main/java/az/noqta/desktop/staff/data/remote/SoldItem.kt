/*
 * Records sold quantity and amount, where title is nullable and qty is a Double.
 */
package az.noqta.desktop.staff.data.remote

data class SoldItem(
    val title: String?,
    val qty: Double,
    val amount: Double,
)
