/*
 * Holds a gift card whose code defaults to empty and balance to 0.0.
 */
package az.noqta.desktop.staff.data.remote

data class GiftCardDto(
    val code: String = "",
    val balance: Double = 0.0,
    val expires: String? = null,
    val status: String? = null,
)
