/*
 * Moves the current order to the status held in next.first, shows a toast for any error from
 * getErr and calls onChanged either way; next.second is not read here.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.ui.kit.Toast

internal class PosOrdersOrderPanelClosure2x2x1x8x1x1x1x1(
    private val next: Pair<String, String>,
    private val onChanged: () -> Unit,
    private val orderState: MutableState<Order>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = Api.post(
            "panel/order-status-update",
            mapOf("id" to orderState.value.id, "order_status" to next.first),
        )
        getErr(result)?.let { Toast.show(it.message) }
        onChanged()
    }
}
