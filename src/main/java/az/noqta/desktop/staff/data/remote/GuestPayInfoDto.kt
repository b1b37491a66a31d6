/*
 * Carries a guest's payment figures: points, account balance and limit, available and remaining
 * amounts, and an optional bonus.
 */
package az.noqta.desktop.staff.data.remote

data class GuestPayInfoDto(
    val id: Int = 0,
    val name: String? = null,
    val phone: String? = null,
    val points: Double = 0.0,
    val acc_balance: Double = 0.0,
    val acc_limit: Double = 0.0,
    val available: Double = 0.0,
    val bonus: GuestBonusDto? = null,
    val remaining: Double = 0.0,
)
