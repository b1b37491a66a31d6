/*
 * Bundles four menu lists (items, cats, ings and raw JSON groups) into one value.
 */
package az.noqta.desktop.sections.menu

import com.google.gson.JsonObject

internal class MenuData(
    val items: List<MItem>,
    val cats: List<MCat>,
    val ings: List<MIng>,
    val groups: List<JsonObject>,
)
