/*
 * Carries a compact guest record: contact details, visit count, average check, loyalty points and
 * level, account balance, birthday data, group, tags, note and stamps. Every field has a default.
 */
package az.noqta.desktop.staff.data.remote

data class GuestMiniDto(
    val id: Int = 0,
    val name: String = "",
    val phone: String = "",
    val visits: Int = 0,
    val avg_check: Double = 0.0,
    val points: Double = 0.0,
    val level: String = "",
    val acc_balance: Double = 0.0,
    val birthday_soon: Boolean = false,
    val birthday: String = "",
    val group: String = "",
    val tags: List<String> = emptyList(),
    val note: String = "",
    val cashback: Boolean = false,
    val serial: String = "",
    val stamps: Int = 0,
)
