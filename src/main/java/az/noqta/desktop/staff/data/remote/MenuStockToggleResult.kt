/*
 * Result of a stock toggle: the item id and its in_stock value.
 */
package az.noqta.desktop.staff.data.remote

data class MenuStockToggleResult(val id: Int, val in_stock: Int)
