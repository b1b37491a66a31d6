/*
 * Immutable per-employee summary whose field order is relied on by Ledger's positional
 * construction.
 */
package az.noqta.desktop.sections.access

internal data class LedgerEmp(
    val id: Int, val name: String, val meals: Int, val mealCost: Double,
    val mealDebt: Double, val advances: Double, val repaid: Double, val balance: Double,
    val eatenToday: Double,
)
