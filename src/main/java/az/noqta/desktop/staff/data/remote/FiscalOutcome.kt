/*
 * Describes one fiscal document outcome: status, ok flag, error type and message, fiscal, short
 * and document identifiers, shift document number, total_qep, trace strings and a Gson JsonObject.
 */
package az.noqta.desktop.staff.data.remote

import androidx.compose.runtime.internal.StabilityInferred
import com.google.gson.JsonObject

/**
 * All fields are nullable with null defaults, so partial outcomes can be represented.
 */
@StabilityInferred(parameters = 0)
data class FiscalOutcome(
    val doc_id: Int? = null,
    val status: String? = null,
    val ok: Boolean? = null,
    val error_type: String? = null,
    val message: String? = null,
    val fiscal_id: String? = null,
    val short_id: String? = null,
    val doc_number: String? = null,
    val shift_doc_number: String? = null,
    val total_qep: Int? = null,
    val trace: List<String>? = null,
    val data: JsonObject? = null,
)
