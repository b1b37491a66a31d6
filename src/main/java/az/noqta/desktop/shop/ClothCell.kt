/*
 * One size and colour variant of a clothing item; out is true when qty is zero or below.
 */
package az.noqta.desktop.shop

data class ClothCell(
    val menuId: String,
    val size: String,
    val color: String,
    val price: Double = 0.0,
    val qty: Double = 0.0,
    val barcode: String = "",
) { val out: Boolean get() = qty <= 0 }
