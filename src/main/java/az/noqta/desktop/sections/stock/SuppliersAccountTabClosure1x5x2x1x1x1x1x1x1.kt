/*
 * Implements a suspending function of a coroutine scope, so a caller can run it as a coroutine
 * body; the scope argument goes unused.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/**
 * Deletes a supplier payment row, then reloads; on failure the server
 * message is shown.
 */
internal class SuppliersAccountTabClosure1x5x2x1x1x1x1x1x1(
    private val l: JsonObject,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only an Ok result calls reload, so after an error the list keeps its current rows.
        when (val r = Api.post("panel/supplier-pay-delete", mapOf("id" to i(l, "id")))) {
            is ApiResult.Ok -> reload()
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
