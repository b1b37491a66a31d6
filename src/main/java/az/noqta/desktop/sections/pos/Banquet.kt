/*
 * Holds one banquet booking as an immutable data class and builds it from a JsonObject through the
 * companion factory of(), which reads each field by its snake_case key. Ordered lines come from
 * the items array, with each element passed to OrderLine.of. The payment split comes from the
 * nested prepaid_by object.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import com.google.gson.JsonObject

/**
 * Banket satırının masaüstü modeli.
 *
 * `byCash`/`byCard`/`byOnline` — `prepaid_by` obyektindən oxunur.
 */
data class Banquet(
    val id: Int,
    val branchId: Int,
    val name: String,
    val phone: String,
    val guests: Int,
    val table: String,
    val orderType: String,
    val schedAt: String,
    val daysLeft: Int,
    val note: String,
    val items: List<OrderLine>,
    val total: Double,
    val kitchenSent: Boolean,
    val status: String,
    val orderId: Int,
    val createdBy: String,
    val prepaid: Double,
    val byCash: Double,
    val byCard: Double,
    val byOnline: Double,
    val freeBalance: Double,
) {
    /**
     * isBlank also matches a name made only of spaces, so such a name falls back to wt("bq_title")
     * too.
     */
    val title get() = if (name.isBlank()) wt("bq_title") else name

    companion object {
        /**
         * A blank order_type becomes "dine_in". Every other key keeps the value as read.
         */
        fun of(o: JsonObject): Banquet {
            // Read once and reused for the cash, card and online keys. Those three split fields
            // therefore come from prepaid_by, while prepaid and free_balance come from the top
            // level.
            val by = o(o, "prepaid_by")
            return Banquet(
                id = i(o, "id"),
                branchId = i(o, "branch_id"),
                name = s(o, "name"),
                phone = s(o, "phone"),
                guests = i(o, "guests"),
                table = s(o, "table"),
                orderType = s(o, "order_type").ifBlank { "dine_in" },
                schedAt = s(o, "sched_at"),
                daysLeft = i(o, "days_left"),
                note = s(o, "note"),
                items = os(o, "items").map { OrderLine.of(it) },
                total = d(o, "total"),
                kitchenSent = b(o, "kitchen_sent"),
                status = s(o, "status"),
                orderId = i(o, "order_id"),
                createdBy = s(o, "created_by"),
                prepaid = d(o, "prepaid"),
                byCash = d(by, "cash"),
                byCard = d(by, "card"),
                byOnline = d(by, "online"),
                freeBalance = d(o, "free_balance"),
            )
        }
    }
}
