/*
 * Sends a return of the picked order lines as a suspend block, reading the reason, comment,
 * restock flag and PIN from Compose state shared with the sheet. On success the response object
 * goes to PosFiscal.afterReturn with the branch, a toast shows the returned amount from "amount",
 * and onDone runs. On error busy is cleared and the server message is stored in error, so the
 * sheet can show it and be submitted again.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.moneyAzn

import kotlinx.coroutines.CoroutineScope

/** POST panel/order-return (PIN only when the PIN field is shown), then hands the result to the fiscal printer. */
internal class PosOrderDialogsReturnSheetClosure1x1x1(
    private val order: Order,
    private val picked: List<Map<String, Any?>>,
    private val branchId: Int,
    private val onDone: () -> Unit,
    private val reasonKey: MutableState<String>,
    private val comment: MutableState<String>,
    private val restock: MutableState<Boolean>,
    private val askPin: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Blank reason key and comment are sent as null, and restock goes as "1" or "0".
        // approve_pin carries text only while askPin is true: askPin true with an empty pin sends
        // null, and askPin false never sends the PIN.
        when (val r = Api.post(
            "panel/order-return",
            mapOf(
                "id" to order.id,
                "lines" to jsonOf(picked),
                "reason_key" to reasonKey.value.ifBlank { null },
                "reason" to comment.value.trim().ifBlank { null },
                "restock" to if (restock.value) "1" else "0",
                "approve_pin" to if (askPin.value) pin.value.ifBlank { null } else null,
            ),
        )) {
            is ApiResult.Ok -> {
                PosFiscal.afterReturn(r.result.obj(), branchId)
                Toast.show(tr("return_done", moneyAzn(r.result.obj().d("amount"))))
                onDone()
            }
            is ApiResult.Err -> {
                // busy is only reset here; the success path leaves it as is and hands control to
                // onDone.
                busy.value = false
                error.value = r.message
                // The server asks for a manager PIN: show the PIN field.
                if (r.code == "need_approval") askPin.value = true
            }
        }
    }
}
