package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.ApiService

/**
 * Every API call goes through call, so callers receive the ApiResult wrapper.
 */
class Repository(
    private val api: ApiService,
) {

    // ─── Tables ────────────────────────────────────────────────────
    suspend fun tableCreate(branchId: String, name: String) = call { api.tableCreate(branchId, name) }
    suspend fun tableDelete(id: String) = call { api.tableDelete(id) }

    // ─── Orders ────────────────────────────────────────────────────
    suspend fun orderList(branchId: String) = call { api.orderList(branchId) }
    suspend fun orderGet(id: String) = call { api.orderGet(id) }

    /** Real-time transport URL, or null when the call fails or returns no token data. */
    suspend fun rtTokenUrl(branchId: Int): String? =
        (call { api.rtToken(branchId.toString()) } as? ApiResult.Success)?.data?.url

    /** The hub's LAN address, or null when it is blank or the hub's `seen_ago` is missing
     *  or 180 or more. */
    suspend fun hubHint(branchId: Int): String? {
        // Any result other than ApiResult.Success becomes null here, so callers cannot tell a
        // failed call from a hub that has no LAN address.
        val info = (call { api.hubInfo(branchId) } as? ApiResult.Success)?.data
        val lan = info?.lan
        // A missing seen_ago is treated as Int.MAX_VALUE, so it fails the freshness check just
        // like a stale hub: seen_ago 179 returns the address, but 180 or null returns null.
        return if (!lan.isNullOrBlank() && (info?.seen_ago ?: Int.MAX_VALUE) < 180) lan else null
    }
    suspend fun orderTake(id: String) = call { api.orderTake(id) }

    /** Creates a manual order. [noKitchen] is sent as "1" when set, otherwise omitted;
     *  [debtGuestId] is sent only when it is positive. */
    suspend fun orderCreateManual(
        branchId: String?,
        table: String,
        phone: String?,
        employeeId: String?,
        itemsJson: String,
        orderType: String? = null,
        address: String? = null,
        deliveryZone: String? = null,
        noKitchen: Boolean = false,
        clientKey: String? = null,
        debtGuestId: Int? = null,
    ) = call {
        // Passing null for noKitchen when it is false, or for a debtGuestId of 0 or below, keeps
        // those fields out of the request.
        api.orderCreateManual(
            branchId = branchId, table = table, phone = phone, employeeId = employeeId,
            itemsJson = itemsJson, orderType = orderType, address = address, deliveryZone = deliveryZone,
            noKitchen = if (noKitchen) "1" else null, clientKey = clientKey,
            debtGuestId = debtGuestId?.takeIf { it > 0 },
        )
    }

}
