/*
 * Immutable per-item record pairing start, end, in and out quantities with matching value fields,
 * plus keyed quantity and value maps.
 */
package az.noqta.desktop.sections.stock

internal data class SmRow(
    val id: Int, val name: String, val unit: String,
    val start: Double, val end: Double, val inQ: Double, val outQ: Double,
    val startV: Double, val endV: Double, val inV: Double, val outV: Double,
    val q: Map<String, Double>, val v: Map<String, Double>,
)
