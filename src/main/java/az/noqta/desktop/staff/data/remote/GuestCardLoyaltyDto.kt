/*
 * Immutable loyalty state for a guest card, with current and next levels.
 */
package az.noqta.desktop.staff.data.remote

data class GuestCardLoyaltyDto(
    val enabled: Boolean = false,
    val level: GuestLevelDto? = null,
    val next: GuestLevelDto? = null,
    val to_next: Double = 0.0,
)
