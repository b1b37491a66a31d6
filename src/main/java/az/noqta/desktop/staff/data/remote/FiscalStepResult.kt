/*
 * Carries one step's state, doc_id and seq, optionally with a FiscalRelay and a FiscalOutcome.
 */
package az.noqta.desktop.staff.data.remote

data class FiscalStepResult(
    val state: String? = null,
    val doc_id: Int? = null,
    val seq: Int? = null,
    val relay: FiscalRelay? = null,
    val outcome: FiscalOutcome? = null,
)
