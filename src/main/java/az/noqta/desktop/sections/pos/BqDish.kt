/*
 * Immutable value with an Int id, titles, a Double price and a String category id.
 */
package az.noqta.desktop.sections.pos

data class BqDish(val id: Int, val title: String, val titles: List<String>, val price: Double, val categoryId: String)
