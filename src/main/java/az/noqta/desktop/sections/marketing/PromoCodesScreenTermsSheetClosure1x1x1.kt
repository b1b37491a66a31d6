package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

import com.google.gson.JsonElement

import kotlinx.coroutines.CoroutineScope

/**
 * Submits the terms sheet: posts to the save endpoint when a code is given,
 * otherwise to the generate endpoint. Clears [busy] afterwards; on success
 * passes the result to [onDone] and closes, on failure stores the message in [error].
 */
internal fun PromoCodesScreenTermsSheetClosure1x1x1(
    withCode: Boolean,
    p: Map<String, Any>,
    onDone: (JsonElement) -> Unit,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit = {
    val r = Api.post(if (withCode) "panel/promo-save" else "panel/promo-generate", p)
    busy.value = false
    when (r) {
        is ApiResult.Ok -> {
            // The result is handed to onDone before onClose, so the caller receives the new codes
            // while the sheet is still open; busy was already cleared above, so closing happens
            // with the sheet idle.
            onDone(r.result)
            onClose()
        }
        is ApiResult.Err -> error.value = r.message
    }
}
