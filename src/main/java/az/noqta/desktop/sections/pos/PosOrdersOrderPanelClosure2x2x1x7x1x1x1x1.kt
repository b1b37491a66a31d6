/*
 * Marks the current order done. On success it calls onClose and then onChanged; on failure it
 * shows a translated close-failed toast carrying the server message.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast

internal class PosOrdersOrderPanelClosure2x2x1x7x1x1x1x1(
    private val onClose: () -> Unit,
    private val onChanged: () -> Unit,
    private val orderState: MutableState<Order>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val r = Api.post("panel/order-status-update", mapOf("id" to orderState.value.id, "order_status" to "done"))
        // A failure skips both onClose and onChanged.
        when (r) {
            is ApiResult.Ok -> { onClose(); onChanged() }
            is ApiResult.Err -> Toast.show(tr("order_close_failed", r.message))
        }
    }
}
