/*
 * Wraps one ingredient JSON object, reading its fields once at construction, and derives a display
 * label and unit conversion factors from its unit and pack rows through MUnits.options.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

class MIng(val o: JsonObject) {
    val id: Int = i(o, "id")
    val name: String = s(o, "name")
    val unit: String = s(o, "unit")
    val cost: Double = d(o, "cost_per_unit")
    val packs: List<MPack> =
        os(o, "packs").map { MPack(i(it, "k"), s(it, "name"), d(it, "qty")) }
    val semi: Boolean = i(o, "semi") != 0
    val semiMode: String = s(o, "semi_mode")

    val label: String
        get() {
            val badge =
                if (semi) {
                    " · " +
                        wtp(if (semiMode == "expand") "semi_badge_expand" else "semi_badge_produce")
                } else {
                    ""
                }
            return "$name ($unit)$badge"
        }
    val units: List<MUnit>
        get() = MUnits.options(unit, packs)

    /**
     * A key with no matching unit option yields 1.0, so the quantity is left unchanged.
     */
    fun factor(key: String): Double = units.firstOrNull { it.key == key }?.f ?: 1.0
}
