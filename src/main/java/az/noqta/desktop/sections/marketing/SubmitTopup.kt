/*
 * Posts a top-up for one guest at a given branch. It then clears busy and either reports the
 * updated guest or stores the server's error message.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.num

internal suspend fun submitTopup(
    g: AccGuest,
    branchId: Int,
    amount: MutableState<String>,
    method: MutableState<String>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    onDone: (AccGuest) -> Unit,
    onClose: () -> Unit,
    error: MutableState<String?>,
) {
    // If num cannot parse the amount text, the text is sent unchanged, whereas the limit request
    // falls back to "0". Method and note are sent as typed.
    val body = mapOf(
        "guest_id" to g.id,
        "branch_id" to branchId,
        "amount" to (num(amount.value)?.let { Mkt.num(it) } ?: amount.value),
        "method" to method.value,
        "note" to note.value,
    )
    when (val r = Api.post("panel/guest-account-topup", body)) {
        is ApiResult.Ok -> {
            busy.value = false
            val gj = obj(r.result).o("guest")
            if (gj.size() > 0) { onDone(AccGuest.of(gj)); onClose() }
        }
        is ApiResult.Err -> { busy.value = false; error.value = r.message }
    }
}
