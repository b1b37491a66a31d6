/*
 * Holds one warehouse record built from a Gson JsonObject, with its departments JSON array turned
 * into a list of strings.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str

import com.google.gson.JsonObject

// ── Anbar ───────────────────────────────────────────────────────────────
data class SWh(
    val id: Int, val name: String, val departments: List<String>,
    val main: Boolean, val deleted: Boolean
) {
    companion object {
        /**
         * Values are passed by position, so their order must match the constructor's parameters.
         */
        fun of(o: JsonObject) = SWh(
            i(o, "id"), s(o, "name"),
            a(o, "departments").map { it.str() },
            b(o, "main"), b(o, "deleted")
        )
    }
}
