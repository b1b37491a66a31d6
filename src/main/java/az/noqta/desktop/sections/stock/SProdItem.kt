/*
 * Holds a named item with unit, quantity and cost for production lists.
 */
package az.noqta.desktop.sections.stock

data class SProdItem(val name: String, val unit: String, val qty: Double, val cost: Double)
