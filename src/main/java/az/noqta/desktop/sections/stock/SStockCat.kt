/*
 * Holds a stock category's numeric id and its display name.
 */
package az.noqta.desktop.sections.stock

data class SStockCat(val id: Int, val name: String)
