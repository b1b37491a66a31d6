package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s

import com.google.gson.JsonObject

/** Bağlanmış növbənin çakları. */
data class ShiftClosed(
    val rows: List<ClosedBill>,
    val more: Boolean,
    /** `scope=own`. */
    val own: Boolean,
    val shiftOpen: Boolean,
    val since: String,
    /** Ödənilmiş məbləğlərin cəmi (`paid_sum`). */
    val paidSum: Double,
) {
    /**
     * Builders for a closed-shift snapshot; parsing never fails on a missing field, and each value
     * falls back to whatever the core readers return.
     */
    companion object {
        /**
         * Any scope other than "own", including an absent one, yields own = false.
         */
        fun of(o: JsonObject): ShiftClosed = ShiftClosed(
            rows = o.os("rows").map { ClosedBill.of(it) },
            more = o.b("more"),
            own = o.s("scope") == "own",
            shiftOpen = o.b("shift_open"),
            since = o.s("since"),
            paidSum = o.d("paid_sum"),
        )

        /** `panel/order-shift-closed` — növbə bağlanışının çakları. */
        suspend fun cloud(branchId: Int): Pair<ShiftClosed?, String?> =
            when (val r = Api.get("panel/order-shift-closed", mapOf("branch_id" to branchId))) {
                is ApiResult.Ok -> of(r.result.obj()) to null
                is ApiResult.Err -> null to r.message
            }
    }
}
