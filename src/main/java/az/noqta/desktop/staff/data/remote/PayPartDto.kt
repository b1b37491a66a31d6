/*
 * Records one payment part: amount defaults to 0.0, method to "cash", the rest to null.
 */
package az.noqta.desktop.staff.data.remote

data class PayPartDto(val amount: Double = 0.0, val method: String = "cash", val given: Double? = null, val change: Double? = null, val at: String? = null, val gift_code: String? = null, val points: Double? = null)
