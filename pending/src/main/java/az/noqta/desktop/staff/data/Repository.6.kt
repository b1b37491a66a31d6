package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderItemsResult
import az.noqta.desktop.staff.data.remote.OrderRushResult
import az.noqta.desktop.staff.data.remote.OrderStatusResult
import java.util.Locale

class Repository(
    private val api: ApiService,
) {

    suspend fun orderCancelItem(
        id: String, title: String, note: String, newQty: Int,
        reasonKey: String, reason: String, writeoff: Boolean,
        approvePin: String?
    ): ApiResult<OrderItemsResult> = call {
        api.orderUpdateItemQty(
            id, title, note, newQty,
            reason = reasonKey.ifBlank { null },
            reasonText = reason.ifBlank { null },
            writeoff = if (writeoff) "1" else "0",
            approvePin = approvePin?.ifBlank { null },
        )
    }

    suspend fun orderDiscount(id: String, kind: String, value: String, reason: String, approvePin: String?): ApiResult<OrderDto> = call {
        api.orderDiscount(
            id, "order", kind, value, reason,
            approvePin = approvePin?.ifBlank { null },
        )
    }

    suspend fun orderRushToggle(id: String): ApiResult<OrderRushResult> = call { api.orderRushToggle(id) }

    suspend fun orderItemToggleDone(id: String, title: String, note: String): ApiResult<OrderItemsResult> =
        call { api.orderItemToggleDone(id, title, note) }

    suspend fun orderStatusUpdate(id: String, status: String): ApiResult<OrderStatusResult> =
        call { api.orderStatusUpdate(id, status) }

    // Amounts are sent as strings with two decimals; a zero tip and a non-positive guest id are left out.
    suspend fun orderPayPart(
        id: String, method: String, amount: Double, given: Double?,
        tip: Double = 0.0, code: String? = null, phone: String? = null, guestId: Int? = null,
    ): ApiResult<OrderDto> =
        call {
            api.orderPayPart(
                id, method, amountValue = "%.2f".format(Locale.US, amount),
                givenValue = given?.let { "%.2f".format(Locale.US, it) },
                tipValue = if (tip > 0.0) "%.2f".format(Locale.US, tip) else null,
                card = code, mobile = phone,
                customerId = guestId?.takeIf { it > 0 },
            )
        }

}
