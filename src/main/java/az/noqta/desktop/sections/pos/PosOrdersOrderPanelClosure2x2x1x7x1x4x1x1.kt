/*
 * Sets the current order's payment status back to unpaid, shows a toast if getErr reports an
 * error, and calls onChanged in both cases.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

internal class PosOrdersOrderPanelClosure2x2x1x7x1x4x1x1(
    private val onChanged: () -> Unit,
    private val orderState: MutableState<Order>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A blank error message falls back to the translated payment-update-failed text.
        getErr(
            Api.post(
                "panel/order-payment-update",
                mapOf("id" to orderState.value.id, "payment_status" to "unpaid"),
            ),
        )?.let { Toast.show(it.message.ifBlank { wt("order_payment_update_failed") }) }
        onChanged()
    }
}
