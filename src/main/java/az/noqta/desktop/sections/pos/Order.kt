package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.DebtGuest
import az.noqta.desktop.ui.kit.DebtRules
import com.google.gson.JsonObject

/**
 * One POS order.
 */
data class Order(
    val raw: JsonObject,
    val id: String,
    val name: String,
    val phone: String,
    val employeeName: String,
    val items: List<OrderLine>,
    val total: Double,
    val created: String,
    val status: String,
    val rush: Boolean,
    val paymentStatus: String,// unpaid / paid / partial / void
    val paymentMethod: String,
    val paymentProvider: String,
    val orderType: String,
    val address: String,
    val takenBy: String,
    val prepaid: Double,
    val payBonus: Boolean,
    val onlinePay: Boolean,   // online payment available
    val subtotal: Double?,    // before discount, null if not set
    val discount: Double,
    val discKind: String,
    val discValue: Double,
    val servicePct: Double,
    val serviceOff: Boolean,
    val serviceFee: Double,
    val autoName: String,
    val returnedAmount: Double,
    val payParts: List<PayPart>,
    val promoCode: String,
    val paidAmount: Double,
    val remaining: Double?,    // still to pay, null if not set
    val change: Double,        // given back to customer
    val zoneId: String,
    val zone: String,
    val deliveryShort: Double,
    val waiterEid: Int,        // waiter's employee id
    val guests: Int,
    val billReqAt: String,
    val deliverAt: String,     // scheduled delivery time
    val kioskWait: Boolean,    // self-checkout unpaid, awaiting payment at the till
    val kioskNo: Int,
    val firedCourse: Int,
    val payBonusKind: String = "bonus",   // bonus | cashback
    val stampAsk: String = "",
    val voidReason: String = "",          // why void
    val guestCardOn: Boolean = false,
    val cardSerial: String = "",
    val voidNote: String = "",            // free-text void note
    val voidBy: String = "",              // who voided
    val playSecs: Int? = null,            // play timer: total seconds
    val playRunning: Boolean = false,     // timer running
    val typeName: String = "",
    val unpaidCloseAllowed: Boolean = true, // whether an unpaid order may be closed
    // debt book: linked guest and whether paying to debt is allowed
    val debtGuestId: Int = 0,
    val debtGuest: DebtGuest? = null,
    val canDebt: Boolean = false,
) {
    // Status compares against the literal strings the parser defaults to; a blank payment status
    // is read as unpaid, so it never matches void or paid here.
    val isVoid: Boolean get() = paymentStatus == "void"
    val payCashback: Boolean get() = payBonusKind == "cashback"
    val paid: Boolean get() = paymentStatus == "paid"
    // Paid counts as online only when the provider string is exactly this one; other providers
    // read as offline even when paid.
    val paidOnline: Boolean get() = paid && paymentProvider == "azericard"
    // An order counts as partly paid as soon as any split part or paid amount exists, even while
    // the status still reads unpaid, so the delete offer hides once money is taken.
    val partPaid: Boolean get() = paymentStatus == "partial" || payParts.isNotEmpty() || paidAmount > 0
    // A blank order type is treated as dine-in, while isPlay checks the raw field, so a blank type
    // never counts as play.
    val type: String get() = orderType.ifBlank { "dine_in" }
    val isPlay: Boolean get() = orderType == "play"
    // A null remaining means the server sent no balance, so the full total is due; a present zero
    // means nothing is owed and is kept as zero.
    val due: Double get() = remaining ?: total

    // offer closing only an open order with no payment taken, when unpaid closing is allowed
    val canOfferDelete: Boolean get() = !paid && !isVoid && !partPaid && unpaidCloseAllowed
    // everything except a void bill can be deleted (unpaid ones only when allowed)
    val canDeleteBill: Boolean get() = !isVoid && (paid || unpaidCloseAllowed)

    // offer paying to debt: role allows debt, order still open, and debt rules enabled for this order
    val offerDebt: Boolean get() = canDebt && !paid && !isVoid && DebtRules.offerOn(id)

    // Every optional numeric field stays null when absent so callers can tell missing from zero,
    // except fired course, which falls back to 1, and unpaid closing, which is allowed unless the
    // server sends false.
    companion object {
        fun of(o: JsonObject): Order {
            // Arguments are positional and must follow the constructor order exactly; inserting a
            // field shifts every later value into the wrong slot without a type error when
            // neighbours share a type.
            return Order(
                o,
                o.s("id"),
                o.s("name"),
                o.s("phone"),
                o.s("employee_name"),
                o.os("items").map { OrderLine.of(it) },
                o.d("total"),
                o.s("created"),
                o.s("status").ifBlank { "new" },
                o.b("rush"),
                o.s("payment_status").ifBlank { "unpaid" },
                o.s("payment_method"),
                o.s("payment_provider"),
                o.s("order_type"),
                o.s("delivery_address"),
                o.s("taken_by"),
                o.d("prepaid"),
                o.b("pay_bonus"),
                o.b("online_pay_available"),
                if (o.present("subtotal")) o.d("subtotal") else null,
                o.d("discount"),
                o.s("disc_kind"),
                o.d("disc_value"),
                o.d("service_pct"),
                o.b("service_off"),
                o.d("service_fee"),
                o.s("auto_name"),
                o.d("returned_amount"),
                o.os("pay_parts").map {
                    // A split part with a blank method is read as cash; the gift code may be
                    // empty.
                    PayPart(it.d("amount"), it.s("method").ifBlank { "cash" }, it.s("gift_code"))
                },
                o.s("promo_code"),
                o.d("paid_amount"),
                if (o.present("remaining")) o.d("remaining") else null,
                o.d("change"),
                o.s("delivery_zid"),
                o.s("delivery_zone"),
                o.d("delivery_short"),
                o.i("waiter_eid"),
                o.i("guests"),
                o.s("bill_req_at"),
                o.s("deliver_at"),
                o.b("kiosk_wait"),
                o.i("kiosk_no"),
                // fall back to 1 when the field is missing
                if (o.present("fired_course")) o.i("fired_course") else 1,
                o.s("pay_bonus_kind").ifBlank { "bonus" },
                o.s("stamp_ask"),
                o.s("void_reason"),
                o.b("guest_card_on"),
                o.s("card_serial"),
                o.s("void_note"),
                o.s("void_by"),
                if (o.present("play_secs")) o.i("play_secs") else null,
                o.b("play_running"),
                o.s("type_name"),
                !o.present("unpaid_close_allowed") || o.b("unpaid_close_allowed"),
                o.i("debt_guest_id"),
                if (o.get("debt_guest")?.isJsonObject == true) DebtGuest.of(o.o("debt_guest")) else null,
                o.b("can_debt"),
            )
        }
    }
}
