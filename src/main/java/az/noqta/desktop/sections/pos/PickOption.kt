/*
 * Holds one option's name, its nameAz variant and its price.
 */
package az.noqta.desktop.sections.pos

data class PickOption(
    val k: Int, val name: String, val nameAz: String, val price: Double
)
