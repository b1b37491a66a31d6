/*
 * Checks the owner-notify settings up to four times, waiting fifteen seconds before each request,
 * and stops early at the first successful response whose tg_chat_id is non-empty.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Polls until the owner's Telegram chat is linked, then publishes the loaded settings.
internal class OwnerAlertsOwnerAlertsScreenLinkClosure1x2(
    private val stateDelegate: MutableState<Loadable<JsonObject>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Waits about sixty seconds at most; if no link appears, the state keeps its previous
        // value.
        repeat(4) {
            delay(15000)
            val g = Api.get("panel/owner-notify-get")
            // A failed call or an empty chat id does not stop the loop; the next attempt runs.
            if (g is ApiResult.Ok && s(obj(g.result), "tg_chat_id").isNotEmpty()) {
                stateDelegate.value = Loadable.Loaded(obj(g.result)); return
            }
        }
    }
}
