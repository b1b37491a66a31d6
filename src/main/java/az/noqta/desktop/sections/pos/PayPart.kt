package az.noqta.desktop.sections.pos

/** One tender of a payment: its amount, method and gift code. */
data class PayPart(val amount: Double, val method: String, val giftCode: String)
