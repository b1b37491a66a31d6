package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj

/**
 * Cash-shift helpers.
 */
object PosCash {
    /** [true] while a shift is open, [false] while closed/none, [null] if the check failed. */
    suspend fun isOpen(branchId: Int): Boolean? = when (val r = Api.get("panel/cash-shift-current", mapOf("branch_id" to branchId))) {
        is ApiResult.Ok -> obj(r.result).get("shift")?.let { it.isJsonObject } ?: false
        is ApiResult.Err -> null
    }

    /** Open a fresh shift with the counted [openingFloat]. Returns an error message, or null on success. */
    suspend fun open(branchId: Int, openingFloat: String): String? =
        when (val r = Api.post("panel/cash-shift-open", mapOf("branch_id" to branchId, "opening_float" to openingFloat))) {
            is ApiResult.Ok -> null
            is ApiResult.Err -> r.message
        }
}
