package az.noqta.desktop.sections.stats

import az.noqta.desktop.core.d
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import com.google.gson.JsonObject

/** One order row. Pure data — print kind + pay text derive from it. */
data class ArRow(
    val id: String, val branch: String, val name: String, val phone: String,
    val employee: String, val total: Double, val created: String,
    val paymentStatus: String, val paymentMethod: String, val paymentProvider: String,
    val orderType: String, val voidReason: String, val voidNote: String, val voidBy: String,
    val discount: Double, val lines: List<ArLine>, val typeName: String = ""
) {
    /**
     * Exact, case-sensitive match; any other status counts as unpaid.
     */
    val paid get() = paymentStatus == "paid"
    val isVoid get() = paymentStatus == "void"

    /** #id · name · phone — blank parts are left out. */
    val customer get() = "#$id" + (if (name.isBlank()) "" else " · $name") + (if (phone.isBlank()) "" else " · $phone")

    /** receipt (paid) / precheck (unpaid), null for voided. */
    val printKind: String? get() = when { isVoid -> null; paid -> "receipt"; else -> "precheck" }

    /** The payment state line — a Void tag, a paid tag, or an Unpaid tag. */
    val payText: String get() = when {
        // Reason is appended only when present; its key is built from the raw reason, so each
        // reason value needs a matching "cancel_reason_void_" string.
        isVoid -> wt("order_payment_void") + if (voidReason.isBlank()) "" else " · " + wt("cancel_reason_void_$voidReason")
        paid -> {
            // The "azericard" provider overrides the method and maps to the "online" label; any
            // other paid order uses payment_method, falling back to "cash" when blank.
            val provider = if (paymentProvider == "azericard") "online" else paymentMethod.ifBlank { "cash" }
            wt("order_payment_paid") + " · ${wt("order_payment_method_$provider")}"
        }
        else -> wt("ra_unpaid")
    }

    companion object {
        /**
         * A missing payment_status becomes "unpaid", so such rows are neither paid nor void and
         * print as precheck.
         */
        fun of(o: JsonObject) = ArRow(
            s(o, "id"), s(o, "branch_title"), s(o, "name"), s(o, "phone"), s(o, "employee_name"),
            d(o, "total"), s(o, "created"), s(o, "payment_status").ifBlank { "unpaid" },
            s(o, "payment_method"), s(o, "payment_provider"), s(o, "order_type"),
            s(o, "void_reason"), s(o, "void_note"), s(o, "void_by"), d(o, "discount"),
            os(o, "lines").map { ArLine(s(it, "title"), d(it, "qty"), d(it, "price")) },
            s(o, "type_name")
        )
    }
}
