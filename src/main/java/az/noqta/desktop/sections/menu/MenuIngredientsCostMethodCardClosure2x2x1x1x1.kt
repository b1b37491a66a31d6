/*
 * Sends the costing method m to the server and, on success, swaps the shared config state for the
 * server's reply and shows a saved toast. On error it only shows the error message.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Persist the costing method, then store the config the server returns. */
internal class MenuIngredientsCostMethodCardClosure2x2x1x1x1(
    private val m: String,
    private val cfgState: MutableState<JsonObject>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = Api.post("panel/cost-method", mapOf("method" to m))) {
            is ApiResult.Ok -> {
                // The config is replaced only on success, so a failed save leaves the previous
                // config in place.
                cfgState.value = obj(r.result)
                Toast.show(wt("cm_saved"))
            }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
