/*
 * Runs the cancel-line request as a coroutine body. It builds the update payload from the sheet's
 * shared states and posts it. On success it shows a toast and calls onDone. On failure it
 * re-enables the sheet and shows the error.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

internal class PosOrderDialogsCancelLineSheetClosure1x1x2(
    private val order: Order, private val line: OrderLine, private val onDone: () -> Unit,
    private val qty: MutableState<Int>, private val reasonKey: MutableState<String>,
    private val comment: MutableState<String>, private val writeoff: MutableState<Boolean>,
    private val askPin: MutableState<Boolean>, private val pin: MutableState<String>,
    private val busy: MutableState<Boolean>, private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // qty carries the count left after the cancel, so line.qty 5 with qty.value 2 sends 3. A
        // blank reason key or comment becomes null, and the PIN is sent only once askPin is set.
        val body = mapOf<String, Any?>(
            "id" to order.id, "title" to line.title, "note" to line.note,
            "qty" to (line.qty - qty.value),
            "reason_key" to reasonKey.value.ifBlank { null },
            "reason" to comment.value.trim().ifBlank { null },
            "writeoff" to if (writeoff.value) "1" else "0",
            "approve_pin" to if (askPin.value) pin.value.ifBlank { null } else null,
        )
        when (val r = Api.post("panel/order-update-item-qty", body)) {
            is ApiResult.Ok -> { Toast.show(tr("cancel_done")); onDone() }
            is ApiResult.Err -> {
                // Clearing busy lets the user retry, for example after entering the PIN that a
                // need_approval reply asks for.
                busy.value = false
                error.value = r.message
                // Server təsdiq tələb edirsə, PIN sahəsini göstər.
                if (r.code == "need_approval") askPin.value = true
            }
        }
    }
}
