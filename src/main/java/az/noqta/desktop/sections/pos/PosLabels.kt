/*
 * Turns order fields into localized status, type and payment badge text, plus badge background and
 * foreground colors. The payment, payBg and payFg methods test the same conditions in the same
 * order: void, then paid, then partial, then unpaid. That keeps a badge's text and colors
 * matching. Blank status or method values fall back to "new" or "cash" before the key is built.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.orderTypeLabel

/* Localized labels + payment/status badge colors for the order surfaces. */
object PosLabels {
  /**
   * A blank status is read as "new", so it looks up the key "order_status_new".
   */
  fun status(s: String): String = wt("order_status_${s.ifBlank { "new" }}")
  fun type(t: String, name: String = ""): String = orderTypeLabel(t, name)
  fun type(o: Order): String = orderTypeLabel(o.type, o.typeName)

  /** Void badge text, with the reason suffix when one was given. */
  fun voided(reason: String): String =
    wt("order_payment_void") +
      (if (reason.isBlank()) "" else " · " + wt("cancel_reason_void_$reason"))

  /**
   * Void is checked before paid, so an order that is paid and later voided shows the void text.
   */
  fun payment(o: Order): String = when {
    o.isVoid -> voided(o.voidReason)
    // The azericard provider overrides the stored method and is shown as online payment.
    o.paid && o.paymentProvider == "azericard" ->
      "${wt("order_payment_paid")} · ${wt("order_payment_method_online")}"
    o.paid -> buildString {
      append(wt("order_payment_paid")); append(" · ")
      append(wt("order_payment_method_${o.paymentMethod.ifBlank { "cash" }}"))
      // The guest's label is added only when the method is "debt" or "mixed". A debt guest on a
      // card-paid order adds nothing.
      o.debtGuest?.let { d ->
        val mine = if (o.paymentMethod == "debt" || o.paymentMethod == "mixed") d else null
        mine?.let { append(" · "); append(it.label) }
      }
    }
    o.paymentStatus == "partial" -> wt("pay_partial")
    else -> wt("order_payment_unpaid")
  }
  /**
   * These branches mirror payment(), so a partial, unpaid order gets amber and not red.
   */
  fun payBg(o: Order): Color = when {
    o.isVoid -> NQ.grayLight
    o.paid -> NQ.softGreen
    o.paymentStatus == "partial" -> NQ.softAmber
    else -> NQ.softRed
  }
  fun payFg(o: Order): Color = when {
    o.isVoid -> NQ.gray
    o.paid -> Color(0xFF059669)
    o.paymentStatus == "partial" -> NQ.amberText
    else -> NQ.red
  }

  /** Payment-method label. [cashback] swaps the bonus label for the
   *  cashback one. */
  fun method(m: String, cashback: Boolean = false): String = when (m) {
    "card" -> tr("payment_card")
    "account" -> tr("payment_account")
    "cert" -> tr("payment_cert")
    "debt" -> wt("order_payment_method_debt")
    "bonus" -> tr(if (cashback) "payment_cashback" else "payment_bonus")
    else -> tr("payment_cash")
  }
}
