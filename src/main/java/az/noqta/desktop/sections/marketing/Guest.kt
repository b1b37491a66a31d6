/*
 * Holds one guest's record taken from a JSON object and derives display values from it. The
 * companion's of builds the record by reading each field under its JSON key, while avg, phoneShown
 * and shownName are recomputed on every read rather than stored.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.a
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str

import com.google.gson.JsonObject

// One guest row in the directory.
data class Guest(
    val id: Int,
    val phone: String,
    val name: String,
    val visits: Int,
    val spent: Double,
    val stamps: Int,
    val points: Double,
    val lastVisit: String,
    val birthday: String,
    val segments: List<String>,
    val group: String,
    val passSerial: String,
) {
    /**
     * Average spend per visit, with zero visits giving 0.0 instead of a division by zero; for
     * example, spent 30.0 over 4 visits gives 7.5.
     */
    val avg: Double get() = if (visits > 0) spent / visits else 0.0

    /** Phone formatted for display. */
    val phoneShown: String get() = AzPhone.pretty(phone)

    /** Name to show in lists; falls back to the formatted phone when the name is blank. */
    val shownName: String get() = name.ifBlank { phoneShown }

    companion object {
        /**
         * JSON keys differ from the field names, for example visit_count feeds visits and
         * group_name feeds group.
         */
        fun of(o: JsonObject) = Guest(
            id = i(o, "id"),
            phone = s(o, "phone"),
            name = s(o, "name"),
            visits = i(o, "visit_count"),
            spent = d(o, "total_spent"),
            stamps = i(o, "stamps"),
            points = d(o, "points"),
            lastVisit = s(o, "last_visit"),
            birthday = s(o, "birthday"),
            segments = (a(o, "segments")).map(::str),
            group = s(o, "group_name"),
            passSerial = s(o, "pass_serial"),
        )
    }
}
