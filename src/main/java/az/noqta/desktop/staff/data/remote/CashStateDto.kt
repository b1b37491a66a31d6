/*
 * Groups an optional shift and summary with an optional last shift and last_summary; every field
 * defaults to null.
 */
package az.noqta.desktop.staff.data.remote

data class CashStateDto(
    val shift: CashShiftDto? = null,
    val summary: CashSummaryDto? = null,
    val last: CashShiftDto? = null,
    val last_summary: CashSummaryDto? = null
)
