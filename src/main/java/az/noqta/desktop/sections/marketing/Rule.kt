/*
 * Holds one marketing rule read from a JSON object: active flag, kind and value, weekdays and time
 * window, minimum total, guest group, category ids, mode and the nm_buy and nm_free counts; the
 * companion factory builds it and fills in defaults.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.int_
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

// ── Data ──────────────────────────────────────────────────────────────────────

internal data class Rule(
    val id: Int, val name: String, val active: Boolean,
    val kind: String, val value: Double,
    val days: List<Int>, val timeFrom: String, val timeTo: String,
    val minTotal: Double, val group: String, val catIds: List<Int>,
    val mode: String, val nmBuy: Int, val nmFree: Int
) {
    companion object {
        /**
         * A missing "active" key gives true, a blank kind gives "pct", a blank mode gives
         * "discount", and a missing "days" gives days 1 through 7. An nm_buy or nm_free of 0 or
         * less becomes 1, so 0 gives 1 and 3 stays 3.
         */
        fun of(o: JsonObject) = Rule(
            i(o, "id"), s(o, "name"), if (present(o, "active")) b(o, "active") else true,
            s(o, "kind").ifBlank { "pct" }, d(o, "value"),
            if (present(o, "days")) a(o, "days").map { it.int_() } else (1..7).toList(),
            s(o, "time_from"), s(o, "time_to"), d(o, "min_total"), s(o, "guest_group"),
            a(o, "category_ids").map { it.int_() },
            s(o, "mode").ifBlank { "discount" },
            i(o, "nm_buy").let { if (it > 0) it else 1 }, i(o, "nm_free").let { if (it > 0) it else 1 }
        )
    }
}
