package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.GuestCardDto
import az.noqta.desktop.staff.data.remote.GuestMiniDto
import az.noqta.desktop.staff.data.remote.GuestSearchDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderPaymentResult
import az.noqta.desktop.staff.data.remote.StaffMealCloseDto
import az.noqta.desktop.staff.data.remote.StaffMealInfoDto

// Sends staff and guest requests to the remote API and wraps each reply. Every call
// goes through the shared helper declared elsewhere in the class:
//   private suspend fun <T> call(block: suspend () -> ApiEnvelope<T>): ApiResult<T>
class Repository(
    private val api: ApiService,
) {

    /**
     * Unlike the other order calls, this one returns an untyped map, so callers must read the
     * reply fields by key.
     */
    suspend fun orderGuests(id: String, guests: Int): ApiResult<Map<String, Any?>> =
        call { api.orderGuests(id, guests) }

    /**
     * Seat is passed through unchanged, so this method does not check its range.
     */
    suspend fun orderLineSeat(id: String, title: String, note: String, seat: Int): ApiResult<OrderDto> =
        call { api.orderLineSeat(id, title, note, seat) }

    suspend fun guestSearch(q: String): ApiResult<GuestSearchDto> =
        call { api.guestSearch(q) }

    suspend fun guestCard(phone: String): ApiResult<GuestCardDto> =
        call { api.guestCard(phone) }

    /**
     * Only a phone is sent, so the guest that is created carries just that number.
     */
    suspend fun guestQuickAdd(phone: String): ApiResult<GuestMiniDto> =
        call { api.guestQuickAdd(phone) }

    suspend fun staffMealInfo(id: String): ApiResult<StaffMealInfoDto> = call { api.staffMealInfo(id) }

    // The API takes the employee id as a string.
    suspend fun staffMealClose(id: String, employeeId: Int): ApiResult<StaffMealCloseDto> =
        call { api.staffMealClose(id, employeeId.toString()) }

    /**
     * The phone is optional, so a promo code can be applied to an order with no guest phone
     * attached.
     */
    suspend fun orderPromo(id: String, code: String, phone: String?): ApiResult<OrderDto> =
        call { api.orderPromo(id, code, phone) }

    suspend fun orderPayPartsCancel(id: String): ApiResult<OrderDto> = call { api.orderPayPartsCancel(id) }

    /**
     * Status and method go to the API as given; a null method is passed through unchanged and not
     * replaced with a default.
     */
    suspend fun orderPaymentUpdate(
        id: String,
        status: String,
        method: String?,
    ): ApiResult<OrderPaymentResult> = call {
        api.orderPaymentUpdate(
            id,
            status,
            method,
        )
    }
}
