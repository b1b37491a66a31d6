package az.noqta.desktop.staff.data

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.remote.AnalyticsSummary
import az.noqta.desktop.staff.data.remote.ApiEnvelope
import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.BizLunchDto
import az.noqta.desktop.staff.data.remote.CashReportDto
import az.noqta.desktop.staff.data.remote.CashStateDto
import az.noqta.desktop.staff.data.remote.CategoryDto
import az.noqta.desktop.staff.data.remote.ComboDto
import az.noqta.desktop.staff.data.remote.CourierMyDto
import az.noqta.desktop.staff.data.remote.EmployeeDto
import az.noqta.desktop.staff.data.remote.EmployeeLoginResult
import az.noqta.desktop.staff.data.remote.FiscalConfigDto
import az.noqta.desktop.staff.data.remote.FiscalStatus
import az.noqta.desktop.staff.data.remote.FiscalStepResult
import az.noqta.desktop.staff.data.remote.GuestCardDto
import az.noqta.desktop.staff.data.remote.GuestDto
import az.noqta.desktop.staff.data.remote.GuestLookupResult
import az.noqta.desktop.staff.data.remote.GuestMiniDto
import az.noqta.desktop.staff.data.remote.GuestSearchDto
import az.noqta.desktop.staff.data.remote.GuestVisitDto
import az.noqta.desktop.staff.data.remote.IdentityResult
import az.noqta.desktop.staff.data.remote.MenuGroupDto
import az.noqta.desktop.staff.data.remote.MenuItemDto
import az.noqta.desktop.staff.data.remote.MenuStockToggleResult
import az.noqta.desktop.staff.data.remote.ModGroupDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderItemsResult
import az.noqta.desktop.staff.data.remote.OrderPaymentResult
import az.noqta.desktop.staff.data.remote.OrderPhoneResult
import az.noqta.desktop.staff.data.remote.OrderReturnResult
import az.noqta.desktop.staff.data.remote.OrderRushResult
import az.noqta.desktop.staff.data.remote.OrderStatusResult
import az.noqta.desktop.staff.data.remote.OrderTransferResult
import az.noqta.desktop.staff.data.remote.OrderTypesDto
import az.noqta.desktop.staff.data.remote.OverviewSummary
import az.noqta.desktop.staff.data.remote.StaffMealCloseDto
import az.noqta.desktop.staff.data.remote.StaffMealInfoDto
import az.noqta.desktop.staff.data.remote.TableDto
import az.noqta.desktop.staff.data.remote.TechPinCheckResult
import az.noqta.desktop.staff.data.remote.TimeClockStatus
import az.noqta.desktop.staff.data.remote.TimeClockToggleResult
import com.google.gson.JsonObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Single gateway for all network calls. Every call is wrapped so the result is a typed
 * [ApiResult]: an unsuccessful envelope or a failure becomes [ApiResult.Error] (with the
 * server's message when present), and a dropped connection marks [StaffNetState].
 */
class Repository(private val api: ApiService) {
    private suspend fun <T> call(block: suspend () -> ApiEnvelope<T>): ApiResult<T> {
        return try {
            val env = block()
            // A failed envelope keeps the server's message and code, falling back to the generic
            // text only when the message is null.
            // A success without a result (a Unit answer) carries null.
            @Suppress("UNCHECKED_CAST")
            if (env.isSuccess) ApiResult.Success(env.result as T)
            else ApiResult.Error(env.message ?: tr("error_generic"), env.code)
        } catch (e: IOException) {
            // The request never completed at the transport level — server unreachable.
            StaffNetState.markFailure()
            // No server message exists here, so the localized no-connection text is used and no
            // code is passed.
            ApiResult.Error(tr("error_no_connection"))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating; the generic Exception handler
            // below would otherwise swallow it and turn it into an error result.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a parse error, still becomes an Error, using its own
            // message when it has one; it does not mark the connection as failed.
            ApiResult.Error(e.message ?: tr("error_generic"))
        }
    }

    suspend fun login(phone: String, password: String, otp: String? = null) =
        call { api.login(phone, password, otp) }

    suspend fun logout() = call { api.logout() }

    suspend fun pinLogin(pin: String) = call { api.pinLogin(pin) }

    suspend fun pinStatus() = call { api.pinStatus() }

    suspend fun pinDisable(pin: String, password: String) =
        call { api.pinDisable(pin, password) }

    suspend fun agentHistory() = call { api.agentHistory() }

    suspend fun agentChat(message: String) = call { api.agentChat(message) }

    suspend fun agentClear() = call { api.agentClear() }

    suspend fun me(): ApiResult<IdentityResult> {
        val r = call { api.me() }
        // Money is updated only on success; a failed call leaves the previous symbol in place.
        if (r is ApiResult.Success) Money.update(r.data.currency_symbol)   // keep the currency symbol in sync
        return r
    }

    suspend fun branchList() = call { api.branchList() }

    suspend fun pushRegister(deviceToken: String, branchId: String?) =
        call { api.pushRegister(deviceToken, branchId) }

    suspend fun overviewSummary(
        period: String, branchId: Int?,
        from: String? = null, to: String? = null,
    ): ApiResult<OverviewSummary> = call { api.overviewSummary(period = period, branchId = branchId, from = from, to = to) }
    suspend fun analyticsSummary(days: Int, branchId: Int?): ApiResult<AnalyticsSummary> = call { api.analyticsSummary(days = days, branchId = branchId) }

    suspend fun menuList(branchId: String): ApiResult<List<MenuItemDto>> = call { api.menuList(branchId = branchId) }
    suspend fun modGroupList(): ApiResult<List<ModGroupDto>> = call { api.modGroupList() }

    suspend fun bizLunchList(branchId: String): ApiResult<List<BizLunchDto>> = call { api.bizLunchList(branchId = branchId) }
    suspend fun bizLunchListTitled(branchId: String): ApiResult<Pair<List<BizLunchDto>, String>> = call {
        val e = api.bizLunchList(branchId = branchId)
        // A null result becomes an empty list and a null section_title an empty string, trimmed,
        // so callers always get a non-null pair.
        ApiEnvelope(e.status, e.message, (e.result ?: emptyList()) to (e.section_title ?: "").trim(), e.code)
    }
    /**
     * The second argument is passed positionally as 1 on every call.
     */
    suspend fun comboList(branchId: String): ApiResult<List<ComboDto>> = call { api.comboList(branchId = branchId, 1) }

    suspend fun categoryList(): ApiResult<List<CategoryDto>> = call { api.categoryList() }
    /** Flip a dish's in-stock flag. */
    suspend fun menuStockToggle(id: String): ApiResult<MenuStockToggleResult> = call { api.menuStockToggle(id = id) }
    suspend fun tableList(branchId: String?): ApiResult<List<TableDto>> = call { api.tableList(branchId = branchId) }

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

    /* ── Masa Köçürülməsi & Qaytarma ── */

    suspend fun orderTransfer(id: String, linesJson: String, targetId: String?, table: String?): ApiResult<OrderTransferResult> =
        call { api.orderTransfer(id, linesJson, targetId, table) }

    /**
     * Blank reason key, reason text and approval PIN are sent as null rather than empty strings,
     * so the server sees them as absent; restock travels as "1" or "0".
     */
    suspend fun orderReturn(
        id: String,
        linesJson: String,
        reasonKey: String,
        reason: String,
        restock: Boolean,
        approvePin: String?,
    ): ApiResult<OrderReturnResult> =
        call { api.orderReturn(id, linesJson, reasonKey.ifBlank { null }, reason.ifBlank { null }, if (restock) "1" else "0", approvePin?.ifBlank { null }) }

    /* ── Kassa növbəsi & pul hərəkətləri ── */

    suspend fun cashShiftCurrent(branchId: Int): ApiResult<CashStateDto> =
        call { api.cashShiftCurrent(branchId.toString()) }

    suspend fun cashShiftOpen(branchId: Int, float: String): ApiResult<CashStateDto> =
        call { api.cashShiftOpen(branchId.toString(), float) }

    /**
     * A blank PIN becomes null so the request carries no PIN field instead of an empty one.
     */
    suspend fun cashMove(branchId: Int, kind: String, amount: String, reason: String, pin: String?): ApiResult<CashStateDto> =
        call { api.cashMove(branchId.toString(), kind, amount, reason, pin?.ifBlank { null }) }

    suspend fun cashShiftClose(branchId: Int, counted: String, note: String): ApiResult<CashStateDto> =
        call { api.cashShiftClose(branchId.toString(), counted, note) }

    /**
     * A null shiftId is passed through as null, leaving the choice of shift to the server; branch
     * and shift ids go out as strings.
     */
    suspend fun cashShiftReport(branchId: Int, shiftId: Int?): ApiResult<CashReportDto> =
        call { api.cashShiftReport(branchId.toString(), shiftId?.toString()) }

    suspend fun cashShiftReportSend(branchId: Int, shiftId: Int?): ApiResult<CashReportDto> =
        call { api.cashShiftReportSend(branchId.toString(), shiftId?.toString()) }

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

    suspend fun orderCancelItem(
        id: String, title: String, note: String, newQty: Int,
        reasonKey: String, reason: String, writeoff: Boolean,
        approvePin: String?
    ): ApiResult<OrderItemsResult> = call {
        api.orderUpdateItemQty(
            id, title, note, newQty,
            reasonKey = reasonKey.ifBlank { null },
            reason = reason.ifBlank { null },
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
                id, method, amount = "%.2f".format(Locale.US, amount),
                given = given?.let { "%.2f".format(Locale.US, it) },
                tip = if (tip > 0.0) "%.2f".format(Locale.US, tip) else null,
                code = code, phone = phone,
                guestId = guestId?.takeIf { it > 0 },
            )
        }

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

    /** Guest lookup by serial within a branch. */
    suspend fun guestLookupBySerial(branchId: String, serial: String): ApiResult<GuestLookupResult> =
        call { api.guestLookupBySerial(branchId, serial) }

    /** Employees of a branch. */
    suspend fun employeeList(branchId: String): ApiResult<List<EmployeeDto>> = call { api.employeeList(branchId) }

    /** Creates an employee; the boolean flags are sent as 1/0. */
    suspend fun employeeCreate(branchId: String, name: String, position: String, phone: String?, hourlyRate: String?, role: String, canCook: Boolean, canBarista: Boolean, fullAccess: Boolean): ApiResult<Map<String, Any>> =
        call { api.employeeCreate(branchId, name, position, phone, hourlyRate, role, if (canCook) 1 else 0, if (canBarista) 1 else 0, if (fullAccess) 1 else 0) }

    /**
     * Same 1/0 mapping of the three flags as employeeCreate, so both requests send them in one
     * form; id picks the employee instead of branchId.
     */
    suspend fun employeeUpdate(id: String, name: String, position: String, phone: String?, hourlyRate: String?, role: String, canCook: Boolean, canBarista: Boolean, fullAccess: Boolean): ApiResult<Map<String, Any>> =
        call { api.employeeUpdate(id, name, position, phone, hourlyRate, role, if (canCook) 1 else 0, if (canBarista) 1 else 0, if (fullAccess) 1 else 0) }

    /**
     * Returns Unit on success, so the caller reloads the list itself to see the removal.
     */
    suspend fun employeeDelete(id: String): ApiResult<Unit> = call { api.employeeDelete(id) }

    /** Updates an employee's personal login (phone, password or removal). */
    suspend fun employeeLoginUpdate(id: String, loginPhone: String?, loginPassword: String?, loginRemove: String?): ApiResult<EmployeeLoginResult> =
        call { api.employeeLoginUpdate(id, loginPhone, loginPassword, loginRemove) }

    /** Guest base list. */
    suspend fun guestList(): ApiResult<List<GuestDto>> = call { api.guestList() }
    /**
     * Only phone is required; the other fields are nullable strings passed through unchanged,
     * including visitCount, totalSpent, stamps and points, which are not parsed as numbers here.
     */
    suspend fun guestUpdate(id: String, phone: String, name: String?, visitCount: String?, totalSpent: String?, stamps: String?, points: String?, birthday: String?): ApiResult<Map<String, Any>> =
        call { api.guestUpdate(id, phone, name, visitCount, totalSpent, stamps, points, birthday) }
    /**
     * Like employeeDelete, success carries no body, and any failure comes back through the shared
     * call helper as an ApiResult rather than a thrown error.
     */
    suspend fun guestDelete(id: String): ApiResult<Unit> = call { api.guestDelete(id) }

    suspend fun guestVisits(guestId: String): ApiResult<List<GuestVisitDto>> =
        call { api.guestVisits(guestId) }

    suspend fun timeClockToggle(): ApiResult<TimeClockToggleResult> =
        call { api.timeClockToggle() }

    suspend fun timeClockStatus(): ApiResult<TimeClockStatus> = call { api.timeClockStatus() }

    /**
     * branchId may be null, and it is passed on as null.
     */
    suspend fun techPinCheck(pin: String, branchId: Int?): ApiResult<TechPinCheckResult> =
        call { api.techPinCheck(pin, branchId) }

    suspend fun fiscalStatus(branchId: Int): ApiResult<FiscalStatus> =
        call { api.fiscalStatus(branchId) }

    suspend fun fiscalConfigGet(branchId: Int): ApiResult<FiscalConfigDto> =
        call { api.fiscalConfigGet(branchId) }

    /**
     * Every field, password and key included, is forwarded unchanged as a string; port and
     * defaultVat are not parsed or checked here. Only test and enabled are converted, to "1" or
     * "0". fiscalMode defaults to null, which lets callers leave it out.
     */
    @Suppress("LongParameterList")
    suspend fun fiscalConfigSave(
        branchId: Int,
        provider: String,
        host: String,
        port: String,
        path: String,
        username: String,
        password: String,
        merchantId: String,
        key: String,
        cashier: String,
        departmentName: String,
        defaultVat: String,
        test: Boolean,
        enabled: Boolean,
        fiscalMode: String? = null,
    ): ApiResult<FiscalConfigDto> = call {
        // Boolean flags are sent to the server as "1"/"0".
        api.fiscalConfigSave(
            branchId,
            provider,
            host,
            port,
            path,
            username,
            password,
            merchantId,
            key,
            cashier,
            departmentName,
            defaultVat,
            if (test) "1" else "0",
            if (enabled) "1" else "0",
            fiscalMode,
        )
    }

    /**
     * Optional ids and amount pass through as given, null included. fiscalPrint is the odd one
     * out: false is sent as null rather than "0", so only a set flag reaches the server, unlike
     * the "1"/"0" flags in fiscalConfigSave.
     */
    suspend fun fiscalStart(
        op: String,
        branchId: Int?,
        orderId: String?,
        amountQep: Int?,
        parentFiscalId: String?,
        fiscalPrint: Boolean = false,
    ): ApiResult<FiscalStepResult> =
        call {
            // The print flag is only sent when set.
            api.fiscalStart(
                op = op,
                branchId = branchId,
                orderId = orderId,
                amountQep = amountQep,
                parentFiscalId = parentFiscalId,
                fiscalPrint = if (fiscalPrint) "1" else null,
            )
        }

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
