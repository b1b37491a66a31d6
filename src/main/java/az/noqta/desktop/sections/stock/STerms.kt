/*
 * Turns a Gson terms object into an immutable STerms record through the companion factory of,
 * which reads each field by its snake_case key using the core helpers s, i, d and a.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.a
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.int
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/** Terms read from a `terms` JSON object; null when the object is missing or empty. */
data class STerms(
    val pay: String,
    val days: Int,
    val method: String,
    val contact: String,
    val email: String,
    val voen: String,
    val bank: String,
    val deliveryDays: List<Int>,
    val minOrder: Double,
    val leadDays: Int,
    val vat: String,
) {
    companion object {
        fun of(o: JsonObject?): STerms? {
            // A null object and one with zero entries both give null, so callers cannot tell a
            // missing terms block from an empty one.
            val obj = o?.takeIf { it.size() > 0 } ?: return null
            // Each key is read independently; delivery_days is mapped element by element through
            // int().
            return STerms(
                pay = obj.s("pay"),
                days = obj.i("days"),
                method = obj.s("method"),
                contact = obj.s("contact"),
                email = obj.s("email"),
                voen = obj.s("voen"),
                bank = obj.s("bank"),
                deliveryDays = obj.a("delivery_days").map { it.int() },
                minOrder = obj.d("min_order"),
                leadDays = obj.i("lead_days"),
                vat = obj.s("vat"),
            )
        }
    }
}
