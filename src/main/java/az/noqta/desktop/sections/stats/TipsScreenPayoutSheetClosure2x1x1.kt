/*
 * Builds the payout request from the context's branch, the employee's id field, the amount passed
 * through sMoney2 and the current payment method text, then branches on the ApiResult.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

// Sends a tip payout for one employee, then reports the result and clears the busy flag.
internal class TipsScreenPayoutSheetClosure2x1x1(
    private val ctx: Ctx,
    private val emp: JsonObject,
    private val amt: Double,
    private val onDone: (Boolean) -> Unit,
    private val pmEd: MutableState<String>,
    private val err: MutableState<String?>,
    private val busyEd: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The method is read from pmEd when the coroutine runs, so it reflects the latest edit
        // rather than the value at construction.
        val r = Api.post("panel/tip-payout", mapOf(
            "branch_id" to ctx.branchId, "employee_id" to i(emp, "id"),
            "amount" to sMoney2(amt),
            "method" to pmEd.value))
        // onDone is only called on success; on failure the caller just sees the message in err.
        when (r) {
            is ApiResult.Ok -> { Toast.show(wt("tp_paid_ok")); onDone(true) }
            is ApiResult.Err -> err.value = r.message
        }
        // Runs after either branch.
        busyEd.value = false
    }
}
