package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

// One order line as it comes over the wire. Discounts arrive as raw fields
// (disc_kind/disc_value/disc_amount).
data class OrderLine(
    val id: Int,
    val title: String,
    val price: Double,
    val qty: Int,
    val note: String,
    val done: Boolean,
    val returned: Int,
    val stockWarning: Boolean,
    val discKind: String,
    val discValue: Double,
    val discAmount: Double,
    val net: Double?,        // null when absent from the JSON
    val origPrice: Double?,  // null when absent from the JSON
    val course: Int?,
    val held: Boolean,
    val type: String,
    val seat: Int,
    val dept: String,
    val nokitchen: Boolean = false
) {
    // Key: title + \x1F + note.
    val key: String get() = "$title\u001F$note"

    /**
     * Builds a line from one order-line JSON object; the parsing helpers are imported from core,
     * so their handling of missing fields is not shown here.
     */
    companion object {
        /**
         * Only net, orig_price and course are checked with present() first, so an absent key
         * becomes null instead of a value read by d or i; every other field goes straight through
         * those helpers.
         */
        fun of(o: JsonObject) = OrderLine(
            i(o, "id"), s(o, "title"), d(o, "price"), i(o, "qty"), s(o, "note"),
            b(o, "done"), i(o, "returned"), b(o, "stock_warning"),
            s(o, "disc_kind"), d(o, "disc_value"), d(o, "disc_amount"),
            if (o.present("net")) d(o, "net") else null,
            if (o.present("orig_price")) d(o, "orig_price") else null,
            if (o.present("course")) i(o, "course") else null,
            b(o, "held"), s(o, "type"), i(o, "seat"), s(o, "dept"),
            b(o, "nokitchen")
        )
    }
}
