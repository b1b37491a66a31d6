/*
 * Describes one cash shift; counted, expected and diff default to null, while opening_float
 * defaults to zero.
 */
package az.noqta.desktop.staff.data.remote

data class CashShiftDto(
    val id: Int = 0,
    val status: String = "",
    val opened_at: String? = null,
    val opened_by: String? = null,
    val opening_float: Double = 0.0,
    val closed_at: String? = null,
    val counted: Double? = null,
    val expected: Double? = null,
    val diff: Double? = null
)
