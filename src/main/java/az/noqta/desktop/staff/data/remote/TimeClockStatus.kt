/*
 * Holds a clocked-in flag plus a clock-in string defaulting to null.
 */
package az.noqta.desktop.staff.data.remote

data class TimeClockStatus(
    val clocked_in: Boolean,
    val clock_in: String? = null,
)
