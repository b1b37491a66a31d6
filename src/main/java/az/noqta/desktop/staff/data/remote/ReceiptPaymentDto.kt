/*
 * Describes one payment, where method defaults to cash and given and change stay null unless set.
 */
package az.noqta.desktop.staff.data.remote

data class ReceiptPaymentDto(
    val method: String = "cash",
    val amount: Double = 0.0,
    val given: Double? = null,
    val change: Double? = null,
    val tip: Double = 0.0,
    val gift_code: String? = null,
    val points: Double = 0.0,
)
