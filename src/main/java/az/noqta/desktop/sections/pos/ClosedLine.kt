/*
 * One line of a closed bill, filled by ClosedBill.of from each lines entry.
 */
package az.noqta.desktop.sections.pos

data class ClosedLine(val title: String, val qty: Double, val price: Double)
