/*
 * Turns a JSON import response into an SImportResult holding four status totals and one SImportRow
 * per listed row, carrying its line, title, status, change texts and error.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.a
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import com.google.gson.JsonObject

data class SImportResult(
    val new: Int, val update: Int, val same: Int, val error: Int,
    val rows: List<SImportRow>,
) {
    companion object {
        fun of(o: JsonObject): SImportResult {
            // The four totals are looked up under the "counts" key, while "rows" is read from the
            // top-level object.
            val c = o(o, "counts")
            return SImportResult(
                i(c, "new"), i(c, "update"), i(c, "same"), i(c, "error"),
                os(o, "rows").map { r ->
                    SImportRow(i(r, "line"), s(r, "title"), s(r, "status"),
                        a(r, "changes").map { str(it) }, s(r, "error"))
                },
            )
        }
    }
}
