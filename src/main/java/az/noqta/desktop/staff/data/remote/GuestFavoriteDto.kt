/*
 * Pairs an item title with a quantity, which default to empty and zero.
 */
package az.noqta.desktop.staff.data.remote

data class GuestFavoriteDto(
    val title: String = "",
    val qty: Int = 0
)
