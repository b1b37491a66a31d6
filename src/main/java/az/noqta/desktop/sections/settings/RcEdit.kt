/*
 * Moves the editable receipt-template settings between a Gson JsonObject and an immutable value:
 * from builds an RcEdit from a settings object, and json writes the same ten properties back as a
 * string. The two sides must use the same key names for a save-and-load round trip to keep every
 * value.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

/** The receipt-template fields exposed for editing. Pure. */
data class RcEdit(
    val logo: Int = 0,
    val header: String = "",
    val footer: String = "",
    val waiter: Int = 1,
    val table: Int = 1,
    val guest: Int = 0,
    val number: Int = 1,
    val discounts: Int = 1,
    val qr: String = "none",
    val paper: Int = 80,
) {
    /** Serializes exactly these fields into a fresh JSON object. */
    fun json(): String = JsonObject().apply {
        // These key names must match the ones from reads, or a saved value would come back as its
        // default on the next load.
        addProperty("logo", logo)
        addProperty("header", header)
        addProperty("footer", footer)
        addProperty("waiter", waiter)
        addProperty("table", table)
        addProperty("guest", guest)
        addProperty("number", number)
        addProperty("discounts", discounts)
        addProperty("qr", qr)
        addProperty("paper", paper)
    }.toString()

    companion object {
        /** Absent waiter/table/number/discounts flags fall back to 1, a blank `qr` to "none",
         *  and a `paper` of 0 to 80. */
        fun from(c: JsonObject): RcEdit {
            // logo, guest, header and footer take whatever the helpers return, with no fallback
            // here; a stored paper of 58 stays 58, while 0 becomes 80.
            return RcEdit(
                logo = c.i("logo"),
                header = c.s("header"),
                footer = c.s("footer"),
                waiter = if (c.present("waiter")) c.i("waiter") else 1,
                table = if (c.present("table")) c.i("table") else 1,
                guest = c.i("guest"),
                number = if (c.present("number")) c.i("number") else 1,
                discounts = if (c.present("discounts")) c.i("discounts") else 1,
                qr = c.s("qr").ifBlank { "none" },
                paper = c.i("paper").let { if (it == 0) 80 else it },
            )
        }
    }
}
