/*
 * Holds one fiscal document record as flat values: id, status, ok flag, error details, fiscal id,
 * document number, total_qep, kind, op, linked order id, created time and actor.
 */
package az.noqta.desktop.staff.data.remote

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Every property is nullable and defaults to null, so a row can be built from any subset.
 */
@StabilityInferred(parameters = 1)
data class FiscalDocRow(
    val doc_id: Int? = null,
    val status: String? = null,
    val ok: Boolean? = null,
    val error_type: String? = null,
    val message: String? = null,
    val fiscal_id: String? = null,
    val doc_number: String? = null,
    val total_qep: Int? = null,
    val kind: String? = null,
    val op: String? = null,
    val order_id: Int? = null,
    val created: String? = null,
    val actor: String? = null,
)
