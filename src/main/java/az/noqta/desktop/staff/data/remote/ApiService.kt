/*
 * Declares the staff app's HTTP calls for Retrofit to implement. Each suspend method maps to one
 * mapi/ or panel/ path, resolved against the client's base URL. @FormUrlEncoded POSTs send their
 * @Field arguments as a form body, and GETs send their @Query arguments in the URL. Every method
 * returns an ApiEnvelope of a typed result, so callers unwrap the envelope themselves. Because the
 * body type is returned directly rather than a Response, a non-2xx HTTP status reaches the caller
 * as a thrown HttpException. A null argument to any @Field or @Query is left out of the request,
 * which is how the many optional parameters stay off the wire.
 */
package az.noqta.desktop.staff.data.remote

import com.google.gson.JsonObject
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Personel uygulamasının Retrofit uçları; her çağrı ApiEnvelope döndürür.
 */
interface ApiService {

    // --- AUTH ---
    @FormUrlEncoded
    @POST("mapi/login")
    suspend fun login(
        @Field("phone") phone: String,
        @Field("password") password: String,
        @Field("otp") otp: String? = null
    ): ApiEnvelope<IdentityResult>

    /**
     * Sends the PIN as the only form field, with no phone, yet yields the same IdentityResult type
     * as login and me.
     */
    @FormUrlEncoded
    @POST("mapi/pin-login")
    suspend fun pinLogin(@Field("pin") pin: String): ApiEnvelope<IdentityResult>

    /**
     * Returns a raw Gson JsonObject instead of a DTO, so callers read its members by key and get
     * no compile-time check of the shape.
     */
    @GET("mapi/pin-status")
    suspend fun pinStatus(): ApiEnvelope<JsonObject>

    /**
     * Both the PIN and the account password are non-null and always sent together in the form
     * body.
     */
    @FormUrlEncoded
    @POST("mapi/pin-disable")
    suspend fun pinDisable(
        @Field("pin") pin: String,
        @Field("password") password: String
    ): ApiEnvelope<Unit>

    // --- Oturum ---
    @POST("mapi/logout")
    suspend fun logout(): ApiEnvelope<Unit>

    /**
     * Gives back the same IdentityResult as login, so an existing session can be re-read into the
     * same model without sending credentials.
     */
    @GET("mapi/me")
    suspend fun me(): ApiEnvelope<IdentityResult>

    /**
     * Branch ids are typed inconsistently across this interface: String in most panel calls, Int
     * or Int? in the summary, payment, hub and fiscal calls. Callers must convert to the type each
     * method declares.
     */
    @GET("mapi/branch-list")
    suspend fun branchList(): ApiEnvelope<List<BranchDto>>

    /**
     * branch_id is an optional String here; passing null drops the field, so the token is
     * registered with only device_token in the form.
     */
    @FormUrlEncoded
    @POST("mapi/push-register")
    suspend fun pushRegister(
        @Field("device_token") deviceToken: String,
        @Field("branch_id") branchId: String? = null
    ): ApiEnvelope<Unit>

    // --- Özet paneller ---
    @GET("panel/overview-summary")
    suspend fun overviewSummary(
        @Query("period") period: String,
        @Query("branch_id") branchId: Int? = null,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null
    ): ApiEnvelope<OverviewSummary>

    /**
     * days is required, while a null branchId leaves branch_id off the query string entirely.
     */
    @GET("panel/analytics-summary")
    suspend fun analyticsSummary(
        @Query("days") days: Int,
        @Query("branch_id") branchId: Int? = null
    ): ApiEnvelope<AnalyticsSummary>

    // --- Menü ---
    @GET("panel/menu-list")
    suspend fun menuList(@Query("branch_id") branchId: String): ApiEnvelope<List<MenuItemDto>>

    /**
     * Takes no branch argument, unlike menuList, so the category list is requested without any
     * branch scoping.
     */
    @GET("panel/category-list")
    suspend fun categoryList(): ApiEnvelope<List<CategoryDto>>

    /**
     * Like categoryList and menuGroupList, this GET carries no parameters at all.
     */
    @GET("panel/modgroup-list")
    suspend fun modGroupList(): ApiEnvelope<List<ModGroupDto>>

    // Biznes Nahar listesi
    @GET("panel/bizlunch-list")
    suspend fun bizLunchList(@Query("branch_id") branchId: String): ApiEnvelope<List<BizLunchDto>>

    // Combo menü listesi
    @GET("panel/combo-list")
    suspend fun comboList(
        @Query("branch_id") branchId:String,
        @Query("banquet") banquet:Int
    ): ApiEnvelope<List<ComboDto>>

    /**
     * Only the item id is sent; the caller learns the resulting stock state from
     * MenuStockToggleResult, not from anything it passed.
     */
    @FormUrlEncoded
    @POST("panel/menu-stock-toggle")
    suspend fun menuStockToggle(@Field("id") id: String): ApiEnvelope<MenuStockToggleResult>

    // --- Masalar ---
    @GET("panel/table-list")
    suspend fun tableList(
        @Query("branch_id") branchId: String? = null
    ): ApiEnvelope<List<TableDto>>
    /**
     * Both branch_id and name are required, and the created table comes back as a TableDto.
     */
    @FormUrlEncoded
    @POST("panel/table-create")
    suspend fun tableCreate(
        @Field("branch_id") branchId: String,
        @Field("name") name: String
    ): ApiEnvelope<TableDto>

    /**
     * The envelope carries Unit, so a caller only learns success or failure, not the removed
     * table.
     */
    @FormUrlEncoded
    @POST("panel/table-delete")
    suspend fun tableDelete(@Field("id") id: String): ApiEnvelope<Unit>

    // --- Siparişler ---
    @GET("panel/order-list")
    suspend fun orderList(@Query("branch_id") branchId: String): ApiEnvelope<List<OrderDto>>

    /**
     * Fetches the token per branch; a caller working with several branches needs one call for each
     * branch.
     */
    @GET("panel/rt-token")
    suspend fun rtToken(@Query("branch_id") branchId: String): ApiEnvelope<RtTokenDto>

    // --- Tek sipariş ---
    @GET("panel/order-get")
    suspend fun orderGet(@Query("id") id: String): ApiEnvelope<OrderDto>

    /**
     * Only the order id is sent; the outcome arrives in OrderTakeResult.
     */
    @FormUrlEncoded
    @POST("panel/order-take")
    suspend fun orderTake(@Field("id") id: String): ApiEnvelope<OrderTakeResult>

    /**
     * items is a JSON text built by the caller and sent as a single form field. table and items
     * are the only required arguments. Every other argument defaults to null and is then omitted
     * from the form. debt_guest_id is an Int here, whereas employee_id is a String.
     */
    @FormUrlEncoded
    @POST("panel/order-create-manual")
    suspend fun orderCreateManual(
        @Field("branch_id") branchId: String? = null,
        @Field("table") table: String,
        @Field("phone") phone: String? = null,
        @Field("employee_id") employeeId: String? = null,
        @Field("items") itemsJson: String,
        @Field("order_type") orderType: String? = null,
        @Field("address") address: String? = null,
        @Field("delivery_zone") deliveryZone: String? = null,
        @Field("nokitchen") noKitchen: String? = null,
        @Field("client_key") clientKey: String? = null,
        @Field("debt_guest_id") debtGuestId: Int? = null
    ): ApiEnvelope<OrderCreateResult>

    /**
     * lines is passed as one string. target_id and table are nullable but have no defaults, so
     * every call site must pass both explicitly; whichever is null is omitted.
     */
    @FormUrlEncoded
    @POST("panel/order-transfer")
    suspend fun orderTransfer(
        @Field("id") id: String,
        @Field("lines") lines: String,
        @Field("target_id") targetId: String?,
        @Field("table") table: String?
    ): ApiEnvelope<OrderTransferResult>

    /**
     * restock is non-null and always sent. reason_key, reason and approve_pin are nullable without
     * defaults, so a null for any of them drops that field.
     */
    @FormUrlEncoded
    @POST("panel/order-return")
    suspend fun orderReturn(
        @Field("id") id: String,
        @Field("lines") lines: String,
        @Field("reason_key") reasonKey: String?,
        @Field("reason") reason: String?,
        @Field("restock") restock: String,
        @Field("approve_pin") approvePin: String?
    ): ApiEnvelope<OrderReturnResult>

    // ── Kasa smenası ──
    @GET("panel/cash-shift-current")
    suspend fun cashShiftCurrent(@Query("branch_id") branchId: String): ApiEnvelope<CashStateDto>

    /**
     * The opening float is a String, so the caller formats the amount; the updated CashStateDto
     * comes back.
     */
    @FormUrlEncoded
    @POST("panel/cash-shift-open")
    suspend fun cashShiftOpen(
        @Field("branch_id") branchId: String,
        @Field("opening_float") openingFloat: String
    ): ApiEnvelope<CashStateDto>

    /**
     * kind, amount and reason are always sent. approve_pin has no default and must be passed, and
     * null leaves it out.
     */
    @FormUrlEncoded
    @POST("panel/cash-move")
    suspend fun cashMove(
        @Field("branch_id") branchId: String,
        @Field("kind") kind: String,
        @Field("amount") amount: String,
        @Field("reason") reason: String,
        @Field("approve_pin") approvePin: String?
    ): ApiEnvelope<CashStateDto>

    /**
     * counted and note are both required Strings, and the closed shift state is returned as
     * CashStateDto.
     */
    @FormUrlEncoded
    @POST("panel/cash-shift-close")
    suspend fun cashShiftClose(
        @Field("branch_id") branchId: String,
        @Field("counted") counted: String,
        @Field("note") note: String
    ): ApiEnvelope<CashStateDto>

    /**
     * A null shiftId omits shift_id from the query, leaving the choice of shift to the server.
     */
    @GET("panel/cash-shift-report")
    suspend fun cashShiftReport(
        @Query("branch_id") branchId: String,
        @Query("shift_id") shiftId: String?
    ): ApiEnvelope<CashReportDto>

    /**
     * Uses the same path as cashShiftReport but as a form POST. send defaults to "1", so a plain
     * call always includes it, and the result type is the same CashReportDto.
     */
    @FormUrlEncoded
    @POST("panel/cash-shift-report")
    suspend fun cashShiftReportSend(
        @Field("branch_id") branchId: String,
        @Field("shift_id") shiftId: String?,
        @Field("send") send: String = "1"
    ): ApiEnvelope<CashReportDto>

    // ── Sifariş tipi konfiqurasiyası ──
    @GET("panel/ordertype-config-get")
    suspend fun orderTypeConfig(@Query("branch_id") branchId: String): ApiEnvelope<OrderTypesDto>

    // ── Kurs gönder ──
    @FormUrlEncoded
    @POST("panel/order-fire-course")
    suspend fun orderFireCourse(
        @Field("id") id: String,
        @Field("course") course: Int
    ): ApiEnvelope<OrderDto>

    /**
     * Takes no arguments, and the result is typed as CourierMyDto.
     */
    @GET("panel/courier-my")
    suspend fun courierMy(): ApiEnvelope<CourierMyDto>

    /**
     * Only id and status are required. pay_method, reason_key and reason default to null and are
     * sent only when given.
     */
    @FormUrlEncoded
    @POST("panel/delivery-status")
    suspend fun deliveryStatus(
        @Field("id") id: String,
        @Field("status") status: String,
        @Field("pay_method") payMethod: String? = null,
        @Field("reason_key") reasonKey: String? = null,
        @Field("reason") reason: String? = null
    ): ApiEnvelope<OrderDto>

    // ── Yemek kurs numarası ──
    @FormUrlEncoded
    @POST("panel/order-line-course")
    suspend fun orderLineCourse(
        @Field("id") id: String,
        @Field("title") title: String,
        @Field("note") note: String,
        @Field("course") course: Int
    ): ApiEnvelope<OrderDto>

    // ── Servis ücreti ──
    @FormUrlEncoded
    @POST("panel/order-service-fee")
    suspend fun orderServiceFee(
        @Field("id") id: String,
        @Field("off") off: String,
        @Field("approve_pin") approvePin: String?
    ): ApiEnvelope<OrderDto>

    // ── Açıq sifarişə məhsul əlavəsi ──
    @FormUrlEncoded
    @POST("panel/order-add-items")
    suspend fun orderAddItems(
        @Field("id") id: String,
        @Field("items") itemsJson: String,
        @Field("nokitchen") noKitchen: String? = null,
        @Field("client_key") clientKey: String? = null
    ): ApiEnvelope<OrderItemsResult>

    // ── Xətt miqdarının dəyişdirilməsi ──
    @FormUrlEncoded
    @POST("panel/order-update-item-qty")
    suspend fun orderUpdateItemQty(
        @Field("id") id: String,
        @Field("title") title: String,
        @Field("note") note: String,
        @Field("qty") qty: Int,
        @Field("reason_key") reasonKey: String? = null,
        @Field("reason") reason: String? = null,
        @Field("writeoff") writeoff: String? = null,
        @Field("approve_pin") approvePin: String? = null
    ): ApiEnvelope<OrderItemsResult>

    // ── Endirim ──
    @FormUrlEncoded
    @POST("panel/order-discount")
    suspend fun orderDiscount(
        @Field("id") id: String,
        @Field("scope") scope: String,
        @Field("kind") kind: String,
        @Field("value") value: String,
        @Field("reason") reason: String,
        @Field("approve_pin") approvePin: String?,
        @Field("title") title: String? = null,
        @Field("note") note: String? = null
    ): ApiEnvelope<OrderDto>

    // ── Təcili sifariş ──
    @FormUrlEncoded
    @POST("panel/order-rush-toggle")
    suspend fun orderRushToggle(@Field("id") id: String): ApiEnvelope<OrderRushResult>

    // ── Sətrin DONE/UNDO toggle-u ──
    @FormUrlEncoded
    @POST("panel/order-item-toggle-done")
    suspend fun orderItemToggleDone(
        @Field("id") id: String, @Field("title") title: String, @Field("note") note: String
    ): ApiEnvelope<OrderItemsResult>

    /**
     * The Kotlin parameter is called status, but it is sent under the form key order_status.
     */
    @FormUrlEncoded
    @POST("panel/order-status-update")
    suspend fun orderStatusUpdate(
        @Field("id") id: String,
        @Field("order_status") status: String
    ): ApiEnvelope<OrderStatusResult>

    // ── Hissəli ödəmə ──
    @FormUrlEncoded
    @POST("panel/order-pay-part")
    suspend fun orderPayPart(
        @Field("id") id: String,
        @Field("method") method: String,
        @Field("amount") amount: String,
        @Field("given") given: String? = null,
        @Field("tip") tip: String? = null,
        @Field("code") code: String? = null,
        @Field("phone") phone: String? = null,
        @Field("guest_id") guestId: Int? = null
    ): ApiEnvelope<OrderDto>

    // ── Borclar ──
    @GET("panel/debt-guests")
    suspend fun debtGuests(@Query("q") q: String): ApiEnvelope<DebtGuestsResult>
    /**
     * name and phone are both required. The new guest is returned in DebtGuestAddResult, whose id
     * feeds the Int guest_id of orderDebtSet and orderPayPart.
     */
    @FormUrlEncoded
    @POST("panel/debt-guest-add")
    suspend fun debtGuestAdd(
        @Field("name") name: String,
        @Field("phone") phone: String
    ): ApiEnvelope<DebtGuestAddResult>
    /**
     * guest_id is a required Int here, while the same idea is an optional Int in orderCreateManual
     * and orderPayPart.
     */
    @FormUrlEncoded
    @POST("panel/order-debt-set")
    suspend fun orderDebtSet(
        @Field("id") id: String,
        @Field("guest_id") guestId: Int
    ): ApiEnvelope<OrderDto>

    // ── Hədiyyə kartı ──
    @GET("panel/giftcard-check")
    suspend fun giftcardCheck(@Query("code") code: String): ApiEnvelope<GiftCardDto>

    // ── Çek verisi / linki ──
    @GET("panel/receipt-data")
    suspend fun receiptData(
        @Query("id") id: String,
        @Query("kind") kind: String
    ): ApiEnvelope<ReceiptDataDto>
    /**
     * Takes only the order id, unlike receiptData, which also needs a kind.
     */
    @GET("panel/receipt-link")
    suspend fun receiptLink(@Query("id") id: String): ApiEnvelope<ReceiptLinkDto>

    // ── Qonaq ödəmə məlumatı ──
    @GET("panel/guest-pay-info")
    suspend fun guestPayInfo(
        @Query("id") id: String,
        @Query("phone") phone: String
    ): ApiEnvelope<GuestPayInfoDto>

    // ── Zal ──
    @GET("panel/hall-info")
    suspend fun hallInfo(
        @Query("branch_id") branchId: String
    ): ApiEnvelope<HallInfoDto>

    /**
     * employee_id is an Int here but a String in orderCreateManual and staffMealClose. Retrofit
     * sends both as text, so Int 7 and "7" produce the same form value.
     */
    @FormUrlEncoded
    @POST("panel/order-waiter")
    suspend fun orderWaiter(
        @Field("id") id: String,
        @Field("employee_id") employeeId: Int
    ): ApiEnvelope<OrderWaiterResult>

    /**
     * The result is an untyped Map. When Gson reads numbers into Any it yields Double, so a
     * numeric 3 arrives as 3.0. on is a string flag chosen by the caller.
     */
    @FormUrlEncoded
    @POST("panel/order-bill-request")
    suspend fun orderBillRequest(
        @Field("id") id: String,
        @Field("on") on: String
    ): ApiEnvelope<Map<String, Any>>

    /**
     * guests is sent as an Int. The untyped Map result has the same Double conversion for numbers.
     */
    @FormUrlEncoded
    @POST("panel/order-guests")
    suspend fun orderGuests(
        @Field("id") id: String,
        @Field("guests") guests: Int
    ): ApiEnvelope<Map<String, Any>>

    /**
     * No line id is sent. The order id together with title and note is all this call,
     * orderLineCourse, orderUpdateItemQty and orderItemToggleDone give the server to pick a line.
     */
    @FormUrlEncoded
    @POST("panel/order-line-seat")
    suspend fun orderLineSeat(
        @Field("id") id: String,
        @Field("title") title: String,
        @Field("note") note: String,
        @Field("seat") seat: Int
    ): ApiEnvelope<OrderDto>

    // ── Qonaqlar ──
    @GET("panel/guest-search")
    suspend fun guestSearch(@Query("q") q: String): ApiEnvelope<GuestSearchDto>

    /**
     * Looks the guest up by phone only; guestSearch takes a free-text q instead.
     */
    @GET("panel/guest-card")
    suspend fun guestCard(@Query("phone") phone: String): ApiEnvelope<GuestCardDto>

    /**
     * name defaults to an empty String rather than null, so the name field is always present in
     * the form.
     */
    @FormUrlEncoded
    @POST("panel/guest-quick-add")
    suspend fun guestQuickAdd(
        @Field("phone") phone: String,
        @Field("name") name: String = ""
    ): ApiEnvelope<GuestMiniDto>

    // ── Personal yeməyi ──
    @GET("panel/staff-meal-info")
    suspend fun staffMealInfo(@Query("id") id: String): ApiEnvelope<StaffMealInfoDto>

    /**
     * employee_id is a required String here, unlike the Int used by orderWaiter.
     */
    @FormUrlEncoded
    @POST("panel/staff-meal-close")
    suspend fun staffMealClose(
        @Field("id") id: String,
        @Field("employee_id") employeeId: String
    ): ApiEnvelope<StaffMealCloseDto>

    /**
     * phone defaults to null and is omitted unless given, so a promo code can be applied with only
     * id and code.
     */
    @FormUrlEncoded
    @POST("panel/order-promo")
    suspend fun orderPromo(
        @Field("id") id: String,
        @Field("code") code: String,
        @Field("phone") phone: String? = null
    ): ApiEnvelope<OrderDto>

    /**
     * Only the order id is sent, and the updated order comes back as an OrderDto.
     */
    @FormUrlEncoded
    @POST("panel/order-pay-parts-cancel")
    suspend fun orderPayPartsCancel(@Field("id") id: String): ApiEnvelope<OrderDto>

    /**
     * payment_status is required, while payment_method is optional and dropped when null.
     */
    @FormUrlEncoded
    @POST("panel/order-payment-update")
    suspend fun orderPaymentUpdate(
        @Field("id") id: String,
        @Field("payment_status") paymentStatus: String,
        @Field("payment_method") paymentMethod: String? = null
    ): ApiEnvelope<OrderPaymentResult>

    /**
     * serial is optional and omitted when null; the phone is always sent.
     */
    @FormUrlEncoded
    @POST("panel/order-phone-update")
    suspend fun orderPhoneUpdate(
        @Field("id") id: String,
        @Field("phone") phone: String,
        @Field("serial") serial: String? = null
    ): ApiEnvelope<OrderPhoneResult>

    /**
     * Returns a Unit envelope, so after voiding the caller has no updated order to show and must
     * fetch it again if needed.
     */
    @FormUrlEncoded
    @POST("panel/order-void")
    suspend fun orderVoid(
        @Field("id") id: String,
        @Field("reason") reason: String,
        @Field("note") note: String? = null,
        @Field("approve_pin") approvePin: String? = null
    ): ApiEnvelope<Unit>

    // ── Loyallıq ──
    @FormUrlEncoded
    @POST("panel/loyalty-guest-lookup")
    suspend fun loyaltyGuestLookup(
        @Field("branch_id") branchId: String,
        @Field("serial") serial: String
    ): ApiEnvelope<JsonObject>

    /**
     * Returns a raw JsonObject, so reading the redemption outcome depends on keys the caller looks
     * up by name.
     */
    @FormUrlEncoded
    @POST("panel/order-reward-redeem")
    suspend fun orderRewardRedeem(
        @Field("id") id: String,
        @Field("branch_id") branchId: String,
        @Field("serial") serial: String,
        @Field("approve_pin") approvePin: String? = null
    ): ApiEnvelope<JsonObject>

    /**
     * Sends the same four fields as orderRewardRedeem and also returns a raw JsonObject.
     */
    @FormUrlEncoded
    @POST("panel/order-card-discount")
    suspend fun orderCardDiscount(
        @Field("id") id: String,
        @Field("branch_id") branchId: String,
        @Field("serial") serial: String,
        @Field("approve_pin") approvePin: String? = null
    ): ApiEnvelope<JsonObject>

    /**
     * Scoped by branch and returned as a raw JsonObject.
     */
    @GET("panel/order-shift-closed")
    suspend fun orderShiftClosed(@Query("branch_id") branchId: String): ApiEnvelope<JsonObject>

    /**
     * Parameterless, like categoryList and modGroupList.
     */
    @GET("panel/menugroup-list")
    suspend fun menuGroupList(): ApiEnvelope<List<MenuGroupDto>>

    /**
     * approve_pin defaults to null and is then omitted; the envelope carries Unit.
     */
    @FormUrlEncoded
    @POST("panel/order-delete")
    suspend fun orderDelete(
        @Field("id") id: String,
        @Field("approve_pin") approvePin: String? = null
    ): ApiEnvelope<Unit>

    /**
     * Sends the same branch_id and serial form as loyaltyGuestLookup, but the answer is parsed
     * into the typed GuestLookupResult instead of a JsonObject.
     */
    @FormUrlEncoded
    @POST("panel/guest-lookup-by-serial")
    suspend fun guestLookupBySerial(
        @Field("branch_id") branchId: String,
        @Field("serial") serial: String
    ): ApiEnvelope<GuestLookupResult>

    // ── İşçilər ──
    @GET("panel/employee-list")
    suspend fun employeeList(@Query("branch_id") branchId: String): ApiEnvelope<List<EmployeeDto>>

    /**
     * can_cook, can_barista and full_access are Ints, so callers turn their flags into numbers
     * first. phone and hourly_rate are nullable without defaults and are dropped when null.
     */
    @FormUrlEncoded
    @POST("panel/employee-create")
    suspend fun employeeCreate(
        @Field("branch_id") branchId: String,
        @Field("name") name: String,
        @Field("position") position: String,
        @Field("phone") phone: String?,
        @Field("hourly_rate") hourlyRate: String?,
        @Field("role") role: String,
        @Field("can_cook") canCook: Int,
        @Field("can_barista") canBarista: Int,
        @Field("full_access") fullAccess: Int
    ): ApiEnvelope<Map<String, Any>>

    /**
     * Takes the same fields as employeeCreate but keyed by the employee id instead of branch_id,
     * so the branch is not resent.
     */
    @FormUrlEncoded
    @POST("panel/employee-update")
    suspend fun employeeUpdate(
        @Field("id") id: String,
        @Field("name") name: String,
        @Field("position") position: String,
        @Field("phone") phone: String?,
        @Field("hourly_rate") hourlyRate: String?,
        @Field("role") role: String,
        @Field("can_cook") canCook: Int,
        @Field("can_barista") canBarista: Int,
        @Field("full_access") fullAccess: Int
    ): ApiEnvelope<Map<String, Any>>

    /**
     * Only the employee id is sent; the Unit envelope reports success or failure alone.
     */
    @FormUrlEncoded
    @POST("panel/employee-delete")
    suspend fun employeeDelete(@Field("id") id: String): ApiEnvelope<Unit>

    /**
     * The path is employee-access-update. All three login fields are nullable with no defaults,
     * and each null one is left out, so one call can set a phone, a password or a removal flag in
     * any mix.
     */
    @FormUrlEncoded
    @POST("panel/employee-access-update")
    suspend fun employeeLoginUpdate(
        @Field("id") id: String,
        @Field("login_phone") loginPhone: String?,
        @Field("login_password") loginPassword: String?,
        @Field("login_remove") loginRemove: String?
    ): ApiEnvelope<EmployeeLoginResult>

    // ── Qonaq bazası ──
    @GET("panel/guest-list")
    suspend fun guestList(): ApiEnvelope<List<GuestDto>>

    /**
     * The counters and the birthday travel as nullable Strings. Any null one is omitted, so a
     * caller can send only the fields it wants to change besides id and phone.
     */
    @FormUrlEncoded
    @POST("panel/guest-update")
    suspend fun guestUpdate(
        @Field("id") id: String,
        @Field("phone") phone: String,
        @Field("name") name: String?,
        @Field("visit_count") visitCount: String?,
        @Field("total_spent") totalSpent: String?,
        @Field("stamps") stamps: String?,
        @Field("points") points: String?,
        @Field("birthday") birthday: String?
    ): ApiEnvelope<Map<String, Any>>

    /**
     * Only the guest id is sent.
     */
    @FormUrlEncoded
    @POST("panel/guest-delete")
    suspend fun guestDelete(@Field("id") id: String): ApiEnvelope<Unit>

    /**
     * A read of a guest's visits sent as a form POST with guest_id in the body, not as a GET
     * query.
     */
    @FormUrlEncoded
    @POST("panel/guest-visits")
    suspend fun guestVisits(@Field("guest_id") guestId: String): ApiEnvelope<List<GuestVisitDto>>

    // ── İş vaxtı ──
    @FormUrlEncoded
    @POST("panel/timeclock-pin")
    suspend fun timeClockPin(@Field("pin") pin: String): ApiEnvelope<TimeClockPinResult>

    // Form gövdəsi boş olmasın deyə sabit "_" sahəsi göndərilir
    @FormUrlEncoded
    @POST("panel/timeclock-toggle")
    suspend fun timeClockToggle(@Field("_") unused: String = "1"): ApiEnvelope<TimeClockToggleResult>

    /**
     * Parameterless GET, paired with timeClockToggle for the same clock state.
     */
    @GET("panel/timeclock-status")
    suspend fun timeClockStatus(): ApiEnvelope<TimeClockStatus>

    /**
     * branchId is an Int? with no default, so every caller passes it explicitly, and null drops
     * branch_id.
     */
    @FormUrlEncoded
    @POST("panel/tech-pin-check")
    suspend fun techPinCheck(
        @Field("pin") pin: String,
        @Field("branch_id") branchId: Int?
    ): ApiEnvelope<TechPinCheckResult>

    // ── Onlayn ödəniş ──
    @FormUrlEncoded
    @POST("panel/order-pay-link")
    suspend fun orderPayLink(@Field("id") id: String): ApiEnvelope<PayLinkResult>

    /**
     * A GET on the order id that returns the same PayCheckResult type as orderOnlineRefund.
     */
    @GET("panel/order-pay-check")
    suspend fun orderPayCheck(@Query("id") id: String): ApiEnvelope<PayCheckResult>

    /**
     * Adds a fixed X-Read-Timeout header of 45 to this request only; no other method except
     * agentChat sets one.
     */
    @Headers("X-Read-Timeout: 45")
    @FormUrlEncoded
    @POST("panel/order-online-refund")
    suspend fun orderOnlineRefund(@Field("id") id: String): ApiEnvelope<PayCheckResult>

    // ── Ödəniş konfiqurasiyası ──
    @GET("panel/payment-config-get")
    suspend fun paymentConfigGet(@Query("branch_id") branchId: Int): ApiEnvelope<PaymentConfigDto>

    /**
     * enabled and test are sent as Strings, so the caller encodes the flags. All six fields are
     * non-null and always sent.
     */
    @FormUrlEncoded
    @POST("panel/payment-config-save")
    suspend fun paymentConfigSave(
        @Field("branch_id") branchId: Int,
        @Field("terminal") terminal: String,
        @Field("merch_name") merchName: String,
        @Field("gateway_public_key") gatewayPublicKey: String,
        @Field("enabled") enabled: String,
        @Field("test") test: String
    ): ApiEnvelope<PaymentConfigDto>

    // ── Hub ──
    @GET("panel/hub-info")
    suspend fun hubInfo(@Query("branch_id") branchId: Int): ApiEnvelope<HubInfo>

    // ── AI agent ──
    @GET("panel/agent-history")
    suspend fun agentHistory(): ApiEnvelope<AgentHistoryResult>

    /**
     * Carries a fixed X-Read-Timeout header of 60, the largest such value in this interface.
     */
    @Headers("X-Read-Timeout: 60")
    @FormUrlEncoded
    @POST("panel/agent-chat")
    suspend fun agentChat(@Field("message") message: String): ApiEnvelope<AgentReplyResult>

    @POST("panel/agent-clear")
    suspend fun agentClear(): ApiEnvelope<Unit>

    // ── Fiskal ──

    @GET("panel/fiscal-status")
    suspend fun fiscalStatus(@Query("branch_id") branchId:Int): ApiEnvelope<FiscalStatus>

    /**
     * Takes an Int branch id, the same as fiscalStatus and fiscalConfigSave.
     */
    @GET("panel/fiscal-config-get")
    suspend fun fiscalConfigGet(@Query("branch_id") branchId:Int): ApiEnvelope<FiscalConfigDto>

    /**
     * Every field except fiscal_mode is a non-null String or Int and always sent. port is a
     * String, and fiscal_mode is omitted when left null.
     */
    @FormUrlEncoded
    @POST("panel/fiscal-config-save")
    suspend fun fiscalConfigSave(
        @Field("branch_id")   branchId:Int,
        @Field("provider")    provider:String,
        @Field("host")        host:String,
        @Field("port")        port:String,
        @Field("path")        path:String,
        @Field("username")    username:String,
        @Field("password")    password:String,
        @Field("merchant_id") merchantId:String,
        @Field("key")         key:String,
        @Field("cashier")     cashier:String,
        @Field("department_name") departmentName:String,
        @Field("default_vat") defaultVat:String,
        @Field("test")        test:String,
        @Field("enabled")     enabled:String,
        @Field("fiscal_mode") fiscalMode:String? = null
    ): ApiEnvelope<FiscalConfigDto>

    /**
     * op is the only required field. branch_id, order_id, amount_qep and parent_fiscal_id are
     * nullable without defaults and dropped when null. The amount goes as an Int amount_qep, not a
     * formatted String.
     */
    @FormUrlEncoded
    @POST("panel/fiscal-start")
    suspend fun fiscalStart(
        @Field("op")      op:String,
        @Field("branch_id") branchId:Int?,
        @Field("order_id") orderId:String?,
        @Field("amount_qep") amountQep:Int?,
        @Field("parent_fiscal_id") parentFiscalId:String?,
        @Field("fiscal_print") fiscalPrint:String? = null
    ): ApiEnvelope<FiscalStepResult>

    /**
     * All five fields are non-null and always sent. They report an HTTP status, a body and error
     * text for doc_id at step seq, and the answer is another FiscalStepResult.
     */
    @FormUrlEncoded
    @POST("panel/fiscal-step")
    suspend fun fiscalStep(
        @Field("doc_id")      docId:Int,
        @Field("seq")         seq:Int,
        @Field("http_status") httpStatus:Int,
        @Field("body")        body:String,
        @Field("error")       error:String
    ): ApiEnvelope<FiscalStepResult>

    /**
     * Queried by the order id as a String, unlike the Int branch id of the other fiscal calls.
     */
    @GET("panel/fiscal-order-status")
    suspend fun fiscalOrderStatus(@Query("order_id") orderId:String): ApiEnvelope<FiscalOrderStatus>

    /**
     * Returns a list of FiscalDocRow for an Int branch id.
     */
    @GET("panel/fiscal-doc-list")
    suspend fun fiscalDocList(@Query("branch_id") branchId:Int): ApiEnvelope<List<FiscalDocRow>>

    /**
     * The result is a bare list of strings, with no DTO wrapping each entry.
     */
    @GET("panel/fiscal-online-pending")
    suspend fun fiscalOnlinePending(@Query("branch_id") branchId:Int): ApiEnvelope<List<String>>
}
