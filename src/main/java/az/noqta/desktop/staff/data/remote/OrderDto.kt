/*
 * Models one order as read from the remote API, with snake_case fields that mirror its payload and
 * defaults for anything absent. The computed properties below turn those raw fields into flags for
 * the UI. settled combines two payment_status checks, and offerDebt builds on settled. debtGuest
 * converts the nested DebtGuestDto into the UI kit's DebtGuest type.
 */
package az.noqta.desktop.staff.data.remote

import az.noqta.desktop.ui.kit.DebtGuest
import az.noqta.desktop.ui.kit.DebtRules
import az.noqta.desktop.ui.kit.orderTypeLabel

/**
 * Only id is required, so a payload that carries just an id still yields an order with status
 * "new", payment_status "unpaid", no items and a total of 0.0.
 */
data class OrderDto(
    val id: String,
    val name: String? = null,
    val phone: String? = null,
    val employee_name: String? = null,
    val items: List<OrderItemLine> = emptyList(),
    val total: Double = 0.0,
    val created: String? = null,
    val status: String = "new",
    val rush: Boolean = false,
    val stock_warning: Boolean = false,
    val payment_status: String = "unpaid",   // "paid" | "unpaid" | "void"
    val payment_method: String? = null,
    val order_type: String? = null,          // null = "dine_in"
    val delivery_address: String? = null,
    val taken_by: String? = null,
    val prepaid: Double? = null,
    val staff_meal: Boolean? = null,         // İşçi yeməyi
    val pay_bonus: Boolean? = null,
    val pay_bonus_kind: String? = null,
    val stamp_ask: String? = null,
    val staff_name: String? = null,
    val payment_provider: String? = null,    // "azericard" | null
    val online_pay_available: Boolean? = null,
    val subtotal: Double? = null,
    val discount: Double? = null,
    val disc_kind: String? = null,
    val disc_value: Double? = null,
    val service_pct: Double? = null,
    val service_off: Boolean? = null,
    val service_fee: Double? = null,
    val auto_name: String? = null,
    val returned_amount: Double? = null,
    val pay_parts: List<PayPartDto>? = null,
    val promo_code: String? = null,
    val paid_amount: Double? = null,
    val remaining: Double? = null,           // qalan məbləğ
    val change: Double? = null,
    val fired_course: Int? = null,
    val delivery_zid: String? = null,
    val delivery_zone: String? = null,
    val delivery_short: Double? = null,
    val dlv_stage: String? = null,
    val dlv_reason: String? = null,
    val courier_name: String? = null,
    val courier_cash: Double? = null,
    val fired_lines: List<OrderItemLine>? = null,
    val waiter_eid: Int? = null,
    val guests: Int? = null,                 // masa qonaq sayı
    val bill_req_at: String? = null,
    val deliver_at: String? = null,
    val kiosk_wait: Boolean? = null,
    val kiosk_no: Int? = null,
    val void_reason: String? = null,
    val void_note: String? = null,
    val void_by: String? = null,
    val guest_card_on: Boolean? = null,
    val card_serial: String? = null,
    val play_secs: Int? = null,
    val play_running: Boolean? = null,
    val type_name: String? = null,
    val unpaid_close_allowed: Boolean? = null,
    val idle_min: Int? = null,
    val idle_red: Boolean? = null,
    val debt_guest_id: Int? = null,
    val debt_guest: DebtGuestDto? = null,
    val can_debt: Boolean? = null,
    val guest_debt: Double? = null
) {
    // A null or false idle_red both read as not red.
    val idleRed: Boolean get() = idle_red == true

    // Only a debt guest with a positive id is shown; missing fields fall back to empty / 0.
    val debtGuest: DebtGuest?
        get() = debt_guest?.takeIf { it.id > 0 }?.let {
            // The name is trimmed but the phone is not, and a null debt becomes 0.0.
            DebtGuest(it.id, it.name.orEmpty().trim(), it.phone.orEmpty(), it.debt ?: 0.0)
        }

    // Debt is offered only when three things hold: can_debt is exactly true, the order is neither
    // paid nor void, and DebtRules.offerOn(id) agrees. A paid order with can_debt true therefore
    // still gives false.
    val offerDebt: Boolean get() = (can_debt == true) && !settled && DebtRules.offerOn(id)

    // Only an explicit false from the server forbids closing unpaid.
    val unpaidCloseOk: Boolean get() = unpaid_close_allowed != false
    // This is an exact, case-sensitive match, so a null order_type is never play.
    fun isPlay() = order_type == "play"
    // A null order_type is labelled as dine_in, and the server's type_name is passed along to
    // orderTypeLabel.
    val typeLabel: String get() = orderTypeLabel(order_type ?: "dine_in", type_name)
    // AzeriCard ilə onlayn ödənilib
    val isPaidOnline: Boolean get() = payment_status == "paid" && payment_provider == "azericard"
    val isVoid: Boolean get() = payment_status == "void"
    // Void counts as settled, so "paid" or "void" gives true, while "unpaid" or any other status
    // string gives false.
    val settled: Boolean get() = payment_status == "paid" || isVoid
}
