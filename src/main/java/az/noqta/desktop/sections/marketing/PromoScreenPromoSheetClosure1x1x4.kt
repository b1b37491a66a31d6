/*
 * Sends the promo sheet's fields and optional upload as a multipart request, choosing the create
 * or update endpoint by isNew. On success it shows a toast and calls onSaved and then onClose. On
 * failure the sheet stays open and the message goes into error.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

internal class PromoScreenPromoSheetClosure1x1x4(
    private val isNew: Boolean,
    private val f: List<Pair<String, String>>,
    private val up: MktUpload?,
    private val onSaved: () -> Unit,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val r = MktHttp.multipart(if (isNew) "panel/promotion-create" else "panel/promotion-update", f, up)
        // The request has finished either way, so the sheet is no longer busy.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(wt(if (isNew) "promo_added" else "promo_updated"))
                onSaved()
                onClose()
            }

            is ApiResult.Err -> {
                // A blank server message is replaced by an add or save failure text, chosen by
                // isNew just like the endpoint.
                error.value = if (r.message.isBlank()) wt(if (isNew) "promo_add_failed" else "promo_save_failed") else r.message
            }
        }
    }
}
