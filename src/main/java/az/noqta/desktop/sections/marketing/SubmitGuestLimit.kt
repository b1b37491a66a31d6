/*
 * Sends a new account limit for one guest. On success it hands the server's updated guest to
 * onDone and then closes the dialog.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.num

internal suspend fun submitGuestLimit(
    g: AccGuest,
    limit: MutableState<String>,
    busy: MutableState<Boolean>,
    onDone: (AccGuest) -> Unit,
    onClose: () -> Unit,
    error: MutableState<String?>,
) {
    // If num cannot parse the limit text, the string "0" is sent instead.
    val body = mapOf(
        "guest_id" to g.id,
        "limit" to (num(limit.value)?.let { Mkt.num(it) } ?: "0"),
    )
    when (val r = Api.post("panel/guest-account-limit", body)) {
        is ApiResult.Ok -> {
            busy.value = false
            val gj = obj(r.result).o("guest")
            // An empty guest object skips both callbacks, so the dialog stays open and no error is
            // set.
            if (gj.size() > 0) { onDone(AccGuest.of(gj)); onClose() }
        }
        is ApiResult.Err -> { busy.value = false; error.value = r.message }
    }
}
