/*
 * Pairs a String id with an Int quantity; the type itself puts no bound on qty.
 */
package az.noqta.desktop.sections.pos

data class CartLine(val id: String, val qty: Int)
