/*
 * One order row on the customer display: its name, quantity and line sum.
 */
package az.noqta.desktop.staff.ui.display

data class CdLine(val title: String, val qty: Int, val sum: Double)
