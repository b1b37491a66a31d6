/*
 * Posts a courier's counted cash to "panel/courier-handin" for the branch and clears the busy
 * flag. On success it shows the counted amount and the difference from the response, drops that
 * courier's entry from counted, and reloads the delivery screen through deliveryScreenLoad with
 * the shared state. An error only shows its message.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.moneyAzn
import com.google.gson.JsonObject
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope

/** Hands in the counted cash of a courier, then reloads the screen. */
internal class PosDeliveryDeliveryScreenClosure5x2x1x2x1x1x3x1x1(
    private val branchId: Int,
    private val courierEid: Int,
    private val v: Double,
    private val busy: MutableState<Boolean>,
    private val counted: MutableState<Map<Int, String>>,
    private val now: MutableState<LocalDateTime>,
    private val state: MutableState<Loadable<JsonObject>>,
    private val sel: MutableState<Set<String>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.post("panel/courier-handin", mapOf("branch_id" to branchId, "courier_eid" to courierEid, "counted" to fmt2(v)))
        // busy is reset before branching, so both the success and error paths leave it cleared.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                val x = r.result.obj()
                Toast.show(wt("dlv_handin_done", moneyAzn(x.d("counted")), moneyAzn(x.d("diff"))))
                // Removing the courierEid key clears only that courier's entered text; for
                // example, {3:"50", 7:"20"} minus 7 leaves {3:"50"}.
                counted.value = counted.value - courierEid
                deliveryScreenLoad(branchId, now, state, sel)
            }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
