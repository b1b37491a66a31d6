/*
 * Names one level with a starting threshold and a percentage, each defaulting to empty or zero.
 */
package az.noqta.desktop.staff.data.remote

data class GuestLevelDto(
    val name: String = "",
    val from: Double = 0.0,
    val pct: Double = 0.0
)
