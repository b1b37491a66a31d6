/*
 * Clocked-in flag, optional clock-in string and auto_closed_stale flag, default false.
 */
package az.noqta.desktop.staff.data.remote

data class TimeClockToggleResult(
    val clocked_in: Boolean,
    val clock_in: String? = null,
    val auto_closed_stale: Boolean = false,
)
