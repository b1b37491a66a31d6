/*
 * Carries one receipt's contents as an immutable value: venue text, order details, item lines,
 * money totals, payments and an optional nested fiscal block, with a default for each field.
 */
package az.noqta.desktop.staff.data.remote

/**
 * Defaults let partial input build an instance; number and show_discounts default to true yet
 * still accept null.
 */
data class ReceiptDataDto(
    val kind: String = "precheck",
    val id: Int = 0,
    val venue: String? = null,
    val logo: String? = null,
    val header: String? = null,
    val footer: String? = null,
    val paper: Int = 80,
    val at: String? = null,
    val table: String? = null,
    val waiter: String? = null,
    val guest: String? = null,
    val number: Boolean? = true,
    val order_type: String? = null,
    val address: String? = null,
    val lines: List<ReceiptLineDto> = emptyList(),
    val show_discounts: Boolean? = true,
    val discount: Double = 0.0,
    val service_fee: Double = 0.0,
    val prepaid: Double = 0.0,
    val total: Double = 0.0,
    val paid: Boolean = false,
    val payments: List<ReceiptPaymentDto> = emptyList(),
    val fiscal: ReceiptFiscalDto? = null,
    val qr: String? = null,
    val labels: Map<String, String>? = null,
    val type_name: String? = null,
    val play_time: String? = null,
)
