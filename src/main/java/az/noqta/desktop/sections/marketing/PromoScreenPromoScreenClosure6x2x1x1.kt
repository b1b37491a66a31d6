/*
 * Deletes one promotion on the server by posting its id. On success it shows a toast and then
 * reloads the list.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

internal class PromoScreenPromoScreenClosure6x2x1x1(
    private val promo: JsonObject,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // On failure the server's message is shown, or a localized fallback if that message is
        // blank. The reload runs only after a successful delete.
        when (val r = Api.post("panel/promotion-delete", mapOf("id" to i(promo, "id")))) {
            is ApiResult.Ok -> {
                Toast.show(wt("promo_deleted"))
                reload()
            }

            is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("promo_delete_failed") })
        }
    }
}
