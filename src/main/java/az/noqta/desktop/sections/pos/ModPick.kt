/*
 * One menu pick with modifiers and quantity; extras default to zero, empty or null.
 */
package az.noqta.desktop.sections.pos

data class ModPick(
    val menuId: String, val mods: List<String>, val suffix: String,
    val price: Double, val qty: Int, val grams: Int = 0, val size: Int = 0,
    val note: String = "", val course: Int? = null,
)
