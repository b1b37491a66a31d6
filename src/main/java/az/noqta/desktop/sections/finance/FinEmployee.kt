/*
 * Pairs an employee id with a name and compares by value.
 */
package az.noqta.desktop.sections.finance

data class FinEmployee(val id: Int, val name: String)
