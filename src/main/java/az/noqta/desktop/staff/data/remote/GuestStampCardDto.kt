/*
 * Holds a stamp card's count and reward text, which default to zero and empty.
 */
package az.noqta.desktop.staff.data.remote

data class GuestStampCardDto(
    val count: Int = 0,
    val reward: String = "",
)
