/*
 * Models a closed bill and its lines, built from a JSON object by of, and derives display text for
 * when it closed and how it was paid. whenText reshapes the closing timestamp, while payText
 * chooses between a void label and a translated paid label with the payment method.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.d
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import com.google.gson.JsonObject

data class ClosedBill(
    val id: String,
    val name: String,
    val waiter: String,
    val total: Double,
    val closedAt: String,
    val paymentStatus: String,
    val paymentMethod: String,
    val orderType: String,
    val voidReason: String,
    val voidBy: String,
    val lines: List<ClosedLine>,
) {
    /**
     * Only these exact lowercase values count, so any other status is neither void nor paid.
     */
    val isVoid get() = paymentStatus == "void"
    val paid get() = paymentStatus == "paid"

    /**
     * Reads fixed positions of a yyyy-MM-ddTHH:mm string and shows it as dd.MM HH:mm; anything
     * shorter than 16 characters is shown unchanged.
     */
    val whenText: String
        get() = if (closedAt.length >= 16) {
            "${closedAt.substring(8, 10)}.${closedAt.substring(5, 7)} ${closedAt.substring(11, 16)}"
        } else {
            closedAt
        }

    val payText: String
        get() = if (isVoid) {
            PosLabels.voided(voidReason)
        } else {
            // A blank method falls back to cash, and when wt hands back the key itself the method
            // is treated as untranslated and left off.
            val methodKey = "order_payment_method_${paymentMethod.ifBlank { "cash" }}"
            val method = wt(methodKey).takeIf { it != methodKey }
            wt("order_payment_paid") + if (method != null) " · $method" else ""
        }

    companion object {
        fun of(o: JsonObject): ClosedBill {
            // Entries of "lines" that are not JSON objects are left out.
            val lines = o.os("lines").map { l ->
                ClosedLine(l.s("title"), l.d("qty"), l.d("price"))
            }
            return ClosedBill(
                id = o.s("id"),
                name = o.s("name"),
                waiter = o.s("employee_name"),
                total = o.d("total"),
                closedAt = o.s("closed_at"),
                paymentStatus = o.s("payment_status"),
                paymentMethod = o.s("payment_method"),
                orderType = o.s("order_type"),
                voidReason = o.s("void_reason"),
                voidBy = o.s("void_by"),
                lines = lines,
            )
        }
    }
}
