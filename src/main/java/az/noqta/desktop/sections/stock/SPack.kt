/*
 * Holds a name and a quantity together with an integer k.
 */
package az.noqta.desktop.sections.stock

data class SPack(val k: Int, val name: String, val qty: Double)
