/*
 * Builds a modifier group from one JSON object and turns each entry of its options array into a
 * ModOption with a k id, three names and a price. The group's name is picked per language from its
 * three translations. Selection is multi only when mode equals exactly "multi"; any other value
 * gives single selection.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

/** Bir modifikator qrupu — {id,name_az/en/ru,mode,min_sel,max_sel,options:[{k,name_az/en/ru,price}]}. */
data class ModGroup(
    val id: Int,
    val az: String, val en: String, val ru: String,
    val multi: Boolean,               // mode = "multi"
    val minSel: Int,
    val maxSel: Int,
    val options: List<ModOption>,
) {
    fun name(lang: String) = pickName(lang, az, en, ru)

    companion object {
        fun of(o: JsonObject): ModGroup {
            val opts = os(o, "options").map {
                ModOption(
                    k = i(it, "k"),
                    az = s(it, "name_az"), en = s(it, "name_en"), ru = s(it, "name_ru"),
                    price = d(it, "price"),
                )
            }
            // When present reports no max_sel key, maxSel falls back to 1, so a group without a
            // limit allows one pick.
            return ModGroup(
                id = i(o, "id"),
                az = s(o, "name_az"), en = s(o, "name_en"), ru = s(o, "name_ru"),
                multi = s(o, "mode") == "multi",
                minSel = i(o, "min_sel"),
                maxSel = if (present(o, "max_sel")) i(o, "max_sel") else 1,
                options = opts,
            )
        }
    }
}
