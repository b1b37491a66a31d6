package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.ApiEnvelope
import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.MenuGroupDto
import az.noqta.desktop.staff.data.remote.OrderPhoneResult
import com.google.gson.JsonObject

/**
 * Each method maps its arguments straight onto one ApiService call; the repository holds no state
 * of its own. Only orderVoid, orderDelete and orderPhoneUpdate turn blank strings into null, so
 * elsewhere a blank approvePin or serial reaches the server unchanged. A null approvePin passes
 * through as null in every method. In orderVoid the note is non-null, so an empty or whitespace
 * note always becomes null, while reason is sent as given. The ifBlank calls check emptiness only,
 * so a non-blank value is never trimmed.
 */
class Repository(private val api: ApiService) {

    // ───────── order and loyalty operations ─────────
    //
    // Every method below issues one API call through [call], which wraps the returned
    // envelope in an ApiResult. The optional [approvePin] is an approval PIN passed on
    // to the server.

    /** Void an order. A blank [note] or [approvePin] is sent as null. */
    suspend fun orderVoid(id: String, reason: String, note: String, approvePin: String? = null): ApiResult<Unit> =
        call { api.orderVoid(id, reason, note.ifBlank { null }, approvePin?.ifBlank { null }) }

    /** List the menu groups. */
    suspend fun menuGroupList(): ApiResult<List<MenuGroupDto>> =
        call { api.menuGroupList() }

    /** Apply a card discount to an order by card serial. */
    suspend fun orderCardDiscount(id: String, branchId: String, serial: String, approvePin: String? = null):
        ApiResult<JsonObject> =
        call { api.orderCardDiscount(id, branchId, serial, approvePin) }

    /** Look up a loyalty guest card by serial for a branch. */
    suspend fun loyaltyGuestLookup(branchId: String, serial: String): ApiResult<JsonObject> =
        call { api.loyaltyGuestLookup(branchId, serial) }

    /** Redeem a reward on an order for a guest card. */
    suspend fun orderRewardRedeem(id: String, branchId: String, serial: String, approvePin: String? = null):
        ApiResult<JsonObject> =
        call { api.orderRewardRedeem(id, branchId, serial, approvePin) }

    /** Query the closed-shift order state for a branch. */
    suspend fun orderShiftClosed(branchId: String): ApiResult<JsonObject> =
        call { api.orderShiftClosed(branchId) }

    /** Delete an order. A blank [approvePin] is sent as null. */
    suspend fun orderDelete(id: String, approvePin: String? = null): ApiResult<Unit> =
        call { api.orderDelete(id, approvePin?.ifBlank { null }) }

    /** Set the phone number of an order. A blank [serial] is sent as null. */
    suspend fun orderPhoneUpdate(id: String, phone: String, serial: String? = null):
        ApiResult<OrderPhoneResult> =
        call { api.orderPhoneUpdate(id, phone, serial?.ifBlank { null }) }

}
