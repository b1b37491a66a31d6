package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * Removes a supplier. On success a toast is shown and the list reloads;
 * on failure the server message, or a generic one when it is blank.
 */
internal class SuppliersSuppliersScreenAskDeleteClosure1x1(
    private val s: SSupplier,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The list reloads only on success; on failure the rows stay as they were.
        when (val r = Api.post("panel/supplier-delete", mapOf("id" to s.id))) {
            is ApiResult.Ok -> { Toast.show(wt("supplier_deleted")); reload() }
            is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("supplier_delete_failed") })
        }
    }
}
