/*
 * Holds one cash movement record; only kind and amount are non-null.
 */
package az.noqta.desktop.staff.data.remote

data class CashMoveDto(
    val kind: String = "",
    val amount: Double = 0.0,
    val reason: String? = null,
    val by: String? = null,
    val created: String? = null
)
