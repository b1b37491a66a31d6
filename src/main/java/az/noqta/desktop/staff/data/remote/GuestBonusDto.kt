/*
 * Bonus settings default to disabled, value 1.0, max_pct 50.0, max_amount 0.0.
 */
package az.noqta.desktop.staff.data.remote

data class GuestBonusDto(
    val enabled: Boolean = false,
    val value: Double = 1.0,
    val max_pct: Double = 50.0,
    val max_amount: Double = 0.0,
    val kind: String? = null,
)
