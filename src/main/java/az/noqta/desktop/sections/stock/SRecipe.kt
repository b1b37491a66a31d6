/*
 * Pairs an ingredient id with the quantity a recipe uses.
 */
package az.noqta.desktop.sections.stock

data class SRecipe(val ingredientId: Int, val qty: Double)
