/*
 * Plain value holder for one line, with a title, quantity and price.
 */
package az.noqta.desktop.sections.stats

data class ArLine(
    val title: String,
    val qty: Double,
    val price: Double,
)
