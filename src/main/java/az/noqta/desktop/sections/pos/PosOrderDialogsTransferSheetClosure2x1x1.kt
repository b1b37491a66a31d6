/*
 * Posts a transfer of the picked lines to another order or to a new order on a table. The
 * destination is read from target, whose prefix chooses the field that is filled. On success a
 * toast is shown and onDone gets the source order when the response carries one. On error the
 * message is stored and busy is cleared.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** POST panel/order-transfer; hands the returned source order (or null) back to onDone. */
internal class PosOrderDialogsTransferSheetClosure2x1x1(
    private val order: Order,
    private val picked: List<Map<String, Any?>>,
    private val onDone: (Order?) -> Unit,
    private val target: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // For target "order:42" this sends target_id "42" and table null; "new:5" sends table "5".
        // Any other value sends both as null.
        when (val r = Api.post(
            "panel/order-transfer",
            mapOf(
                "id" to order.id,
                "lines" to jsonOf(picked),
                "target_id" to if (target.value.startsWith("order:")) target.value.removePrefix("order:") else null,
                "table" to if (target.value.startsWith("new:")) target.value.removePrefix("new:") else null,
            ),
        )) {
            is ApiResult.Ok -> {
                Toast.show(tr("transfer_done"))
                // Passes null when "source" is missing or is not a JSON object, so onDone must
                // handle a null order.
                onDone(r.result.obj().get("source")?.takeIf { it.isJsonObject }?.let { Order.of(it.asJsonObject) })
            }
            is ApiResult.Err -> {
                error.value = r.message
                busy.value = false
            }
        }
    }
}
