/*
 * Runs as a suspend block taking a CoroutineScope, fetching one guest card by phone and publishing
 * it through Compose state for the UI to observe.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Loads the guest card for [phone] into [card]; failures leave it unchanged. */
internal class PosOrderDialogsGuestSheetClosure4x9x1x1x1(
    private val phone: String,
    private val card: MutableState<JsonObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.get("panel/guest-card", mapOf("phone" to phone))
        // Only an Ok result writes, so a card loaded earlier survives a failed request.
        if (r is ApiResult.Ok) card.value = r.result.obj()
    }
}
