/*
 * Builds immutable promo-code records from JSON objects: the companion's of maps each snake_case
 * key onto one constructor field, and list applies of to every object in a JSON element.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.int_
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal data class PCode(
    val id: Int, val code: String, val kind: String, val value: Double, val minSum: Double,
    val dateFrom: String, val dateTo: String, val maxUses: Int, val perPhone: Boolean,
    val oneTime: Boolean, val batch: String, val active: Boolean, val uses: Int,
    val firstOrder: Boolean, val channel: String, val orderType: String, val catIds: List<Int>,
    val revenue: Double, val discountGiven: Double, val newGuests: Int,
) {
    /**
     * Shows uses alone when maxUses is zero or negative, and as a fraction otherwise; for example,
     * uses 3 and maxUses 10 give "3 / 10", while maxUses 0 gives "3".
     */
    val usesText get() = "$uses${if (maxUses > 0) " / $maxUses" else ""}"

    companion object {
        /**
         * A blank "kind" falls back to "pct", and each element of "cat_ids" passes through int_ to
         * form catIds.
         */
        fun of(o: JsonObject) = PCode(
            i(o, "id"), s(o, "code"), s(o, "kind").ifBlank { "pct" }, d(o, "value"), d(o, "min_sum"),
            s(o, "date_from"), s(o, "date_to"), i(o, "max_uses"), b(o, "per_phone"), b(o, "one_time"),
            s(o, "batch"), b(o, "active"), i(o, "uses"), b(o, "first_order"), s(o, "channel"),
            s(o, "order_type"), a(o, "cat_ids").map { int_(it) }, d(o, "revenue"), d(o, "discount_given"),
            i(o, "new_guests"),
        )

        /** Parses each object of [j] into a [PCode]. */
        fun list(j: JsonElement): List<PCode> = objs(j).map(::of)
    }
}
