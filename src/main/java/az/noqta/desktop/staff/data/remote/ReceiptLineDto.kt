/*
 * Holds one receipt line, with defaults so any omitted field still constructs.
 */
package az.noqta.desktop.staff.data.remote

data class ReceiptLineDto(
    val title: String = "",
    val qty: Int = 0,
    val price: Double = 0.0,
    val sum: Double = 0.0,
    val note: String? = null,
    val discount: Double = 0.0,
)
