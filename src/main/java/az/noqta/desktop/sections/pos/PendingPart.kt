/*
 * Tender not yet submitted; given and code may be null, and a receipt prints by default while
 * fiscal printing does not.
 */
package az.noqta.desktop.sections.pos

data class PendingPart(
    val method: String, val amount: Double, val given: Double?,
    val tip: Double, val code: String?,
    val printReceipt: Boolean = true,
    val fiscalPrint: Boolean = false,
)
