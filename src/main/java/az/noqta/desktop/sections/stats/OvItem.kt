/*
 * Holds one item line: a title with its quantity and amount.
 */
package az.noqta.desktop.sections.stats

data class OvItem(val title: String, val qty: Double, val amount: Double)
