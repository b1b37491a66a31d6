/*
 * Suspend function object that posts one branch's daily auto-purchase flag and reports the outcome
 * in a toast.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

// Saves the daily auto-purchase switch; the switch is reverted when the request fails
internal class PurchaseOrdersPurchaseOrdersScreenClosure4x1x1x1x1(
    private val bid: Int,
    private val on: Boolean,
    private val autoDaily: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag goes out as "1" or "0". Success shows the wt text for pa_daily_on or
        // pa_daily_off, while failure shows the server message after setting autoDaily to the
        // opposite of on.
        when (val r = Api.post("panel/purchase-auto-toggle", mapOf("branch_id" to bid, "on" to if (on) "1" else "0"))) {
            is ApiResult.Ok -> { Toast.show(wt(if (on) "pa_daily_on" else "pa_daily_off")) }
            is ApiResult.Err -> { setPurchaseOrdersAutoDaily(autoDaily, !on); Toast.show(r.message) }
        }
    }
}
