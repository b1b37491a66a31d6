package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.CourierMyDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderItemsResult
import az.noqta.desktop.staff.data.remote.OrderTypesDto

/**
 * Thin facade over ApiService: every endpoint goes through call, so callers get an ApiResult
 * instead of handling the remote call directly.
 */
class Repository(private val api: ApiService) {

    // Order type configuration for a branch.
    suspend fun orderTypeConfig(branchId: String): ApiResult<OrderTypesDto> =
        call { api.orderTypeConfig(branchId) }

    // Order OPS — service fee toggle; a blank approval PIN is sent as null.
    suspend fun orderServiceFee(id: String, off: Boolean, approvePin: String?): ApiResult<OrderDto> =
        call { api.orderServiceFee(id, if (off) "1" else "0", approvePin?.takeIf { it.isNotBlank() }) }

    // Order OPS — fire a course to the kitchen.
    suspend fun orderFireCourse(id: String, course: Int): ApiResult<OrderDto> =
        call { api.orderFireCourse(id, course) }

    // ─── Courier ─────────────────────────────
    suspend fun courierMy(): ApiResult<CourierMyDto> = call { api.courierMy() }
    /**
     * Only id and status are required; the optional fields default to null.
     */
    suspend fun deliveryStatus(
        id: String,
        status: String,
        payMethod: String? = null,
        reasonKey: String? = null,
        reason: String? = null,
    ): ApiResult<OrderDto> =
        call { api.deliveryStatus(id, status, payMethod, reasonKey, reason) }

    // Order line — assign a line to a course.
    suspend fun orderLineCourse(id: String, title: String, note: String, course: Int): ApiResult<OrderDto> =
        call { api.orderLineCourse(id, title, note, course) }

    /**
     * noKitchen is sent as "1" or omitted entirely, never "0", unlike the service fee flag;
     * clientKey is passed through unchanged and may be null.
     */
    suspend fun orderAddItems(
        id: String, itemsJson: String, noKitchen: Boolean = false, clientKey: String? = null,
    ): ApiResult<OrderItemsResult> =
        call { api.orderAddItems(id, itemsJson, if (noKitchen) "1" else null, clientKey) }

    /**
     * The line is identified by title plus note rather than an id, so two lines sharing both
     * cannot be told apart.
     */
    suspend fun orderUpdateItemQty(id: String, title: String, note: String, qty: Int): ApiResult<OrderItemsResult> =
        call { api.orderUpdateItemQty(id, title, note, qty) }

}
