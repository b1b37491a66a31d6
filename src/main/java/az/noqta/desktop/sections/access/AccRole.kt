/*
 * Holds one role read from a JSON object: code, system and changed flags, names in three
 * languages, permission keys, discount and wo limit figures, a shown name and an employee count.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import com.google.gson.JsonObject

data class AccRole(
    val code: String, val system: Boolean, val changed: Boolean,
    val nameAz: String, val nameEn: String, val nameRu: String,
    val perms: List<String>,
    val discPct: Double, val discAmount: Double, val woLimit: Double,
    val name: String,        // görünən ad
    val employees: Int,
) {
    companion object {
        /**
         * Each field is read from its snake_case JSON key. The perms field is built by turning
         * each element of the perms array into a string.
         */
        fun from(o: JsonObject) = AccRole(
            code = s(o, "code"),
            system = b(o, "system"),
            changed = b(o, "changed"),
            nameAz = s(o, "name_az"),
            nameEn = s(o, "name_en"),
            nameRu = s(o, "name_ru"),
            perms = a(o, "perms").map { str(it) },
            discPct = d(o, "disc_pct"),
            discAmount = d(o, "disc_amount"),
            woLimit = d(o, "wo_limit"),
            name = s(o, "name"),
            employees = i(o, "employees"),
        )
    }

}
