/*
 * Posts a bill-request update with on set to 0 for the current order, then calls onChanged without
 * checking the post result; the scope argument is not used.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import kotlinx.coroutines.CoroutineScope

internal class PosOrdersOrderPanelClosure2x2x1x3x1x1(
    private val onChanged: () -> Unit,
    private val orderState: MutableState<Order>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Api.post(
            "panel/order-bill-request",
            mapOf("id" to orderState.value.id, "on" to "0"),
        )
        onChanged()
    }
}
