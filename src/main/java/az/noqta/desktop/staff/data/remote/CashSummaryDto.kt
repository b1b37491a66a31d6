/*
 * Carries a cash summary as plain values: sales by payment type, order count, cash movements,
 * banquet totals and per-employee breakdowns, each defaulting to zero or null when not supplied.
 */
package az.noqta.desktop.staff.data.remote

/**
 * moves and by_employee default to null rather than an empty list, so readers must handle null
 * separately from empty.
 */
data class CashSummaryDto(
    val cash_sales: Double = 0.0,
    val card_sales: Double = 0.0,
    val online_sales: Double = 0.0,
    val orders: Int = 0,
    val returns_cash: Double = 0.0,
    val cash_in: Double = 0.0,
    val cash_out: Double = 0.0,
    val collected: Double = 0.0,
    val expected: Double = 0.0,
    val moves: List<CashMoveDto>? = null,
    val banquet_cash_in: Double = 0.0,
    val banquet_card_in: Double = 0.0,
    val banquet_cash_out: Double = 0.0,
    val banquet_card_out: Double = 0.0,
    val by_employee: List<CashEmpDto>? = null,
    val debt_paid: Double = 0.0,
)
