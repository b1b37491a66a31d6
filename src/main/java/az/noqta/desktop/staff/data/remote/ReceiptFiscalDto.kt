/*
 * Holds the fiscal identifiers nested in a receipt's data, each nullable and defaulting to null.
 */
package az.noqta.desktop.staff.data.remote

data class ReceiptFiscalDto(
    val fiscal_id: String? = null,
    val short_id: String? = null,
    val number: String? = null,
)
