/*
 * Immutable record of one item line carrying six nullable numeric figures.
 */
package az.noqta.desktop.sections.stock

internal data class ScLine(val id: Int, val name: String, val unit: String, val fact: Double?, val book: Double?, val diff: Double?, val unitCost: Double?, val amount: Double?)
