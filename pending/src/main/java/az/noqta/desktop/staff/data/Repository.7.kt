package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.ApiService

/**
 * Every method here passes its ApiService request through call, so each endpoint goes through the
 * same wrapper rather than calling api directly.
 */
class Repository(
    private val api: ApiService,
    deviceId: String,
    osLabel: String,
    appVersion: String,
) {
    // ── Debt guests ──
    suspend fun debtGuests(q: String) = call { api.debtGuests(q) }
    /**
     * Name and phone are forwarded as given, with no trimming or format check here.
     */
    suspend fun debtGuestAdd(name: String, phone: String) =
        call { api.debtGuestAdd(name, phone) }
    /**
     * The order is identified by its String id, while the debt guest uses the Int id, both passed
     * through unchanged.
     */
    suspend fun orderDebtSet(id: String, guestId: Int) =
        call { api.orderDebtSet(id, guestId) }

    // ── Gift cards ──
    suspend fun giftcardCheck(code: String) = call { api.giftcardCheck(code) }

    // ── Receipts ──
    suspend fun receiptData(id: String, kind: String) = call { api.receiptData(id, kind) }
    suspend fun receiptLink(id: String) =
        call { api.receiptLink(id) }

    // ── Guest payment ──
    suspend fun guestPayInfo(id: String, phone: String) =
        call { api.guestPayInfo(id, phone) }

    // ── Time clock ──
    suspend fun timeClockPin(pin: String) = call { api.timeClockPin(pin) }

    // ── Hall layout ──
    suspend fun hallInfo(branchId: String) =
        call { api.hallInfo(branchId) }
    /** Assigns an order to an employee as its waiter. */
    suspend fun orderWaiter(id: String, employeeId: Int) =
        call { api.orderWaiter(id, employeeId) }
    /** "Hesab gəlsin" — sets or clears the bill request; the flag is sent as "1" or "0". */
    suspend fun orderBillRequest(id: String, on: Boolean) =
        call { api.orderBillRequest(id, if (on) "1" else "0") }

}
