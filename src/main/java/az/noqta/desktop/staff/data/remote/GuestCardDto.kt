/*
 * Holds one guest's card as an immutable value: contact details, visit and spending figures,
 * loyalty and stamp-card state, favorites and tags.
 */
package az.noqta.desktop.staff.data.remote

/**
 * Every property has a default, so any constructor argument may be left out; loyalty and
 * stamp_card stay null unless supplied.
 */
data class GuestCardDto(
    val id: Int = 0,
    val name: String = "",
    val phone: String = "",
    val visits: Int = 0,
    val avg_check: Double = 0.0,
    val points: Double = 0.0,
    val acc_balance: Double = 0.0,
    val birthday_soon: Boolean = false,
    val group: String = "",
    val tags: List<String> = emptyList(),
    val note: String = "",
    val total_spent: Double = 0.0,
    val last_visit: String = "",
    val loyalty: GuestCardLoyaltyDto? = null,
    val favorites: List<GuestFavoriteDto> = emptyList(),
    val cashback: Boolean = false,
    val serial: String = "",
    val stamps: Int = 0,
    val rewards: Int = 0,
    val stamp_card: GuestStampCardDto? = null,
    val status: String = "",
)
