/*
 * Suspend function value that posts a delete request for the adjustment carrying a's id.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.core.i

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/** Deletes an adjustment and reloads on success. */
internal class PayrollScreenPayrollScreenClosure9x2x1x1(
    private val a: JsonObject,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // reload runs only when finPost returns true.
        if (finPost("panel/pay-adjust", mapOf("id" to i(a, "id"), "delete" to "1"))) reload()
    }
}
