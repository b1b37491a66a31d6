/*
 * Asks the server to forget a guest, sending the literal confirmation word FORGET along with the
 * id.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** guest-forget → OK: toast, list refresh and close; ERR: toast with the message. */
internal class ClientsScreenGuestCardSheetClosure7x1x1(
    private val guestId: Int,
    private val onChanged: () -> Unit,
    private val onClose: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.post("panel/guest-forget", mapOf("id" to guestId, "confirm" to "FORGET"))
        // Success shows a toast, then calls onChanged before onClose; failure only shows the
        // server's message and leaves the sheet open.
        when (r) {
            is ApiResult.Ok -> { Toast.show(wt("gcard_forgotten")); onChanged(); onClose() }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
