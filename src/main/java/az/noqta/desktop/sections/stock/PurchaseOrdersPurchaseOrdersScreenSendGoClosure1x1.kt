/*
 * Runs as a suspending action that posts the order id and channel, then shows a channel-specific
 * toast and reloads on success.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

// Sends the purchase order over the given channel, marking it busy while the request runs.
internal class PurchaseOrdersPurchaseOrdersScreenSendGoClosure1x1(
    private val po: SPO,
    private val channel: String,
    private val reload: () -> Unit,
    private val busySend: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busySend.value = po.id
        val r = Api.post("panel/purchase-order-send", mapOf("id" to po.id, "channel" to channel))
        // The busy mark is reset before the result is examined, so it is cleared on both success
        // and error.
        busySend.value = null
        // Only the channel "email" gets the email-sent text, and every other channel is reported
        // as marked sent. Errors show r.message as is, with no blank fallback.
        when (r) {
            is ApiResult.Ok -> { Toast.show(wt(if (channel == "email") "pa_email_sent" else "pa_marked_sent")); reload() }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
