/*
 * Posts the campaign form to panel/campaign-send and updates the form from the result. The request
 * values are read from the shared states when the coroutine runs, not when this object is built,
 * so edits made before the send starts are included.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

internal class MailingsScreenMailingsScreenClosure5x1x1(
    private val reload: () -> Unit,
    private val channel: MutableState<String>, private val segment: MutableState<String>,
    private val subject: MutableState<String>, private val text: MutableState<String>,
    private val sending: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val to = mapOf(
            "channel" to channel.value,
            "segment" to segment.value,
            // A subject is only sent for e-mail campaigns
            "subject" to (if (channel.value == "email") subject.value else ""),
            "body" to text.value,
        )
        // Both branches clear the sending flag, and this code never sets it to true. Only success
        // shows the ok and failed counts, empties text and subject, and calls reload, so a failed
        // send keeps the form filled for another try.
        when (val r = Api.post("panel/campaign-send", to, 120)) {
            is ApiResult.Ok -> { sending.value = false; val res = r.result.obj(); Toast.show(wt("cmp_done", i(res,"ok"), i(res,"failed"))); text.value = ""; subject.value = ""; reload() }
            is ApiResult.Err -> { sending.value = false; Toast.show(r.message) }
        }
    }
}
