/*
 * Carries a receipt link with its text, an optional phone and a paid flag.
 */
package az.noqta.desktop.staff.data.remote

data class ReceiptLinkDto(
    val url: String = "",
    val phone: String? = null,
    val text: String = "",
    val paid: Boolean = false,
)
