/*
 * Holds one inventory count read from a Gson JsonObject: its header fields plus a list of ScLine
 * rows. The companion's of() maps snake_case JSON keys onto the properties and builds one ScLine
 * per object in "lines".
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

// ── İnventarlaşdırma (sayım) ─────────────────────────────────────────────
internal data class ScCount(
    val id: Int, val status: String, val blind: Int, val showBook: Boolean,
    val branch: String, val warehouseId: Int, val warehouse: String,
    val note: String, val created: String, val doneAt: String,
    val byCreated: String, val byDone: String,
    val count: Int, val counted: Int, val short: Double, val surplus: Double,
    val lines: List<ScLine>
) {
    companion object {
        fun of(o: JsonObject) = ScCount(
            i(o, "id"), s(o, "status"), i(o, "blind"), b(o, "show_book"),
            s(o, "branch"), i(o, "warehouse_id"), s(o, "warehouse"),
            s(o, "note"), s(o, "created"), s(o, "done_at"),
            s(o, "by_created"), s(o, "by_done"),
            i(o, "count"), i(o, "counted"), d(o, "short"), d(o, "surplus"),
            os(o, "lines").map {
                // The per-line numeric fields go through dn, while the header's short and surplus
                // use d. ScLine takes its arguments by position, so their order must match its
                // constructor.
                ScLine(i(it, "ingredient_id"), s(it, "name"), s(it, "unit"),
                    dn(it, "fact"), dn(it, "book"), dn(it, "diff"),
                    dn(it, "unit_cost"), dn(it, "amount"))
            }
        )
    }
}
