/*
 * One immutable journal entry with a label derived on each read.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.wt

internal data class LedgerRow(
    val at: String, val employee: String, val kind: String, val amount: Double, val cost: Double,
    val method: String, val orderId: Int, val note: String, val by: String,
) {
    /**
     * Meal rows add the order number only when orderId is positive, so 42 appends " #42". Other
     * kinds use a key built from kind and method.
     */
    val what get() = if (kind == "meal") wt("sm_k_meal") + (if (orderId > 0) " #$orderId" else "")
                     else wt("sm_op_${kind}_${method}")
}
