/*
 * Pairs a supplier's id and name with a price, source and updated text.
 */
package az.noqta.desktop.sections.stock

data class SSupPrice(val supplierId: Int, val supplier: String, val price: Double, val source: String, val updated: String)
