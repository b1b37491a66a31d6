/*
 * Holds a production record with its status, warehouse, creator, timestamps, produced items and
 * consumed items.
 */
package az.noqta.desktop.sections.stock

data class SProduction(
    val id: Int, val status: String, val warehouse: String, val created: String,
    val by: String, val cancelledAt: String, val items: List<SProdItem>, val consumed: List<SProdItem>,
)
