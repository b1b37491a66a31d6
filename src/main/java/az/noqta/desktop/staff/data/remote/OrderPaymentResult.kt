/*
 * Carries a payment status, which has no default and must always be given, plus an optional
 * payment method.
 */
package az.noqta.desktop.staff.data.remote

data class OrderPaymentResult(
    val payment_status: String,
    val payment_method: String? = null,
)
