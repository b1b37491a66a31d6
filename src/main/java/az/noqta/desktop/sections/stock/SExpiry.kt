/*
 * Holds an ingredient's expiry record in one warehouse: quantity, lot number, expiry date, expired
 * flag and cost.
 */
package az.noqta.desktop.sections.stock

data class SExpiry(
    val ingredientId: Int,
    val name: String,
    val unit: String,
    val warehouseId: Int,
    val warehouse: String,
    val qty: Double,
    val expires: String,
    val lotNo: String,
    val expired: Boolean,
    val cost: Double,
)
