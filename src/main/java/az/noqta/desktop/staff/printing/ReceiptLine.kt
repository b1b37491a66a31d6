/*
 * Value type for one receipt item: title, quantity, price and an optional note.
 */
package az.noqta.desktop.staff.printing

data class ReceiptLine(val title: String, val qty: Int, val price: Double, val note: String? = null)
