/*
 * Runs as a suspending action that posts a delete request carrying only the order's id. On success
 * it shows a toast, clears the selection if it matched, and reloads; on error it shows a message.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

// Deletes the purchase order and clears the selection when it pointed at that order.
internal class PurchaseOrdersPurchaseOrdersScreenAskDeleteClosure1x1(
    private val po: SPO,
    private val reload: () -> Unit,
    private val selection: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.post("panel/purchase-order-delete", mapOf("id" to po.id))
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(wt("purchaseorder_deleted"))
                // The selection is cleared only when it held this order's id, so a different
                // selected order stays selected.
                if (selection.value == po.id) selection.value = null
                reload()
            }
            is ApiResult.Err -> {
                val msg = r.message
                // A blank server message falls back to the localized delete-failed text.
                Toast.show(msg.ifBlank { wt("purchaseorder_delete_failed") })
            }
        }
    }
}
