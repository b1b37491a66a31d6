/*
 * Holds a balance summary of received, paid, debt and overdue amounts plus the next due value,
 * built from a JSON object by the companion factory.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.d
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

data class SBalance(
    val received: Double,
    val paid: Double,
    val debt: Double,
    val overdue: Double,
    val nextDue: String,
) {
    companion object {
        /**
         * Gives null for a null object and for an empty one, so an empty payload yields no balance
         * at all.
         */
        fun of(o: JsonObject?) = o?.takeIf { it.size() > 0 }?.let {
            SBalance(
                d(it, "received"), d(it, "paid"), d(it, "debt"),
                d(it, "overdue"), s(it, "next_due"),
            )
        }
    }
}
