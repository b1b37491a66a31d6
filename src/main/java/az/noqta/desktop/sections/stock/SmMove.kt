/*
 * Immutable record of one move with quantity, balance, optional unit cost and order id.
 */
package az.noqta.desktop.sections.stock

internal data class SmMove(val at: String, val col: String, val qty: Double, val balance: Double, val unitCost: Double?, val orderId: Int, val note: String)
