package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import com.google.gson.JsonObject

/**
 * POS-dan fiskallaşdırma siqnalı [FiscalCoordinator]-a ötürülür.
 *
 *  - [afterPaid]: ödənmiş sifariş fiskallaşdırılır, [requested] olduğu kimi ötürülür.
 *  - [afterReturn]: qaytarışın fiskal vəziyyəti 'pending' qaldıqda qaytarış fiskallaşdırılır.
 */
object PosFiscal {
    fun afterPaid(orderId: String, branchId: Int, requested: Boolean) {
        // The requested flag is passed through unchanged; this layer does not decide whether
        // fiscalization goes ahead.
        FiscalCoordinator.fiscalizeOrder(orderId, branchId, requested)
    }

    fun afterReturn(result: JsonObject, branchId: Int) {
        val returnId = i(result, "return_id")
        // Only a return whose fiscal status is still "pending" and that has a positive return_id
        // is fiscalized; any other status, or an id of zero or less, is ignored.
        if (s(result, "fiscal") == "pending" && returnId > 0) {
            // The return is sent as "x" followed by its id, so return 42 becomes "x42". No
            // requested flag is passed here, unlike in afterPaid.
            FiscalCoordinator.fiscalizeOrder("x$returnId", branchId)
        }
    }
}
