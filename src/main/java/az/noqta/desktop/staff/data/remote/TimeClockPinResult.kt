/*
 * Holds the fields of a time-clock PIN result; each defaults to empty, zero or false when not
 * passed.
 */
package az.noqta.desktop.staff.data.remote

data class TimeClockPinResult(
    val state: String = "",
    val name: String = "",
    val at: String = "",
    val hours: Double = 0.0,
    val auto_closed: Boolean = false,
)
