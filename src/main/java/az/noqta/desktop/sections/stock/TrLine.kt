/*
 * Ingredient line with its quantity, an optional unit cost and an optional received amount.
 */
package az.noqta.desktop.sections.stock

import kotlin.math.abs

internal data class TrLine(
    val ingredientId: Int, val name: String, val unit: String,
    val qty: Double, val unitCost: Double?, val received: Double?,
) {
    /**
     * Differences within 0.0001 count as equal, and a null received amount never differs.
     */
    val hasDiff: Boolean get() = received != null && abs(received - qty) > 0.0001
}
