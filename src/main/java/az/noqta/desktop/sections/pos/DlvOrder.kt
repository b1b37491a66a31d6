/*
 * Wraps one delivery order's server JSON object, deriving every field once when the object is
 * built.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn

import com.google.gson.JsonObject

// ─── Çatdırılma sifarişi ─────────────────────────────────────────
// Server JSON-undan oxunan sahələr; lines çatdırılma sətri olmadan qalır.
internal data class DlvOrder(val o: JsonObject) {
    val id = s(o, "id")
    val stage = s(o, "dlv_stage")
    /**
     * Any payment_status other than exactly "paid", including other casing, gives false.
     */
    val paid = s(o, "payment_status") == "paid"
    val total = d(o, "total")
    val prepaid = d(o, "prepaid")
    val courierEid = i(o, "courier_eid")
    val assignedAt = sn(o, "assigned_at")
    /**
     * Entries typed "delivery" are dropped, so lines holds only the remaining order items.
     */
    val lines = os(o, "items").filter { s(it, "type") != "delivery" }
    /**
     * Recomputed from stage on each read; only the two final stages count as closed.
     */
    val closed get() = stage == "delivered" || stage == "failed"
}
