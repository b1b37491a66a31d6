/*
 * Immutable report row of per-item stock figures; daysLeft may be null.
 */
package az.noqta.desktop.sections.stock

internal data class RepRow(
    val id: Int,
    val name: String,
    val unit: String,
    val qty: Double,
    val price: Double,
    val value: Double,
    val daily: Double,
    val daysLeft: Double?,
    val last: String,
    val dead: Boolean,
)
