package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.ApiService

/**
 * Thin suspend layer over ApiService: every method routes its request through call, so all
 * endpoints share whatever error handling call applies, and callers get its result type rather
 * than the raw response.
 */
class Repository(private val api: ApiService) {

    // ── Fiscal print ─────────────────────────────────────────────

    /** One step of the client-driven fiscal print. */
    suspend fun fiscalStep(
        docId: Int, seq: Int,
        httpStatus: Int, body: String, error: String
    ) = call { api.fiscalStep(docId, seq, httpStatus, body, error) }

    /** Fiscal status of an order. */
    suspend fun fiscalOrderStatus(orderId: String) = call { api.fiscalOrderStatus(orderId) }

    /** Fiscal documents of a branch. */
    suspend fun fiscalDocList(branchId: Int) = call { api.fiscalDocList(branchId) }

    /** Pending online fiscal entries of a branch. */
    suspend fun fiscalOnlinePending(branchId: Int) =
        call { api.fiscalOnlinePending(branchId) }

    // ── Online payment ───────────────────────────────────────────

    /** Requests a payment link for an order. */
    suspend fun orderPayLink(id: String) = call { api.orderPayLink(id) }

    /** Checks the online payment of an order. */
    suspend fun orderPayCheck(id: String) = call { api.orderPayCheck(id) }

    /** Refunds the online payment of an order. */
    suspend fun orderOnlineRefund(id: String) = call { api.orderOnlineRefund(id) }

    /** Payment terminal config of a branch. */
    suspend fun paymentConfigGet(branchId: Int) = call { api.paymentConfigGet(branchId) }

    /** Saves the payment terminal config; the flags are sent as "1"/"0". */
    suspend fun paymentConfigSave(
        branchId: Int, terminal: String, merchName: String,
        gatewayPublicKey: String, enabled: Boolean, test: Boolean
    ) = call {
        // The Boolean flags become the strings "1" and "0" before reaching the API, so the order
        // of the two trailing arguments matters: enabled comes first, test second, and swapping
        // them would silently flip both settings.
        api.paymentConfigSave(
            branchId, terminal, merchName, gatewayPublicKey,
            if (enabled) "1" else "0", if (test) "1" else "0"
        )
    }
}
