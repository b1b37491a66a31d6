/*
 * Closes a branch's payout period as a suspend function value whose CoroutineScope argument goes
 * unused. It posts the branch id, the from and to strings read from d, and w as JSON text. It then
 * clears closing and reports: Ok shows a done toast and calls reload, Err shows its message.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/** Closes the payout period of a branch, then reports the result and reloads on success. */
internal class PayrollScreenPayrollScreenClosure6x1x1(
    private val bid: Int,
    private val d: JsonObject,
    private val w: JsonObject,
    private val reload: () -> Unit,
    private val closing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val r = Api.post(
            "panel/payroll-close",
            mapOf(
                "branch_id" to bid,
                "from" to s(d, "from"),
                "to" to s(d, "to"),
                "withhold" to w.toString(),
            ),
        )
        // Cleared before the result is checked, so both outcomes reset it.
        closing.value = false
        when (r) {
            is ApiResult.Ok -> { Toast.show(wt("pr_closed_done")); reload() }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
