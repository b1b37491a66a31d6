/*
 * Opens a cash shift by sending the entered float to ops.open. On success it stores the returned
 * cash state and clears both messages. On error it shows the server message. The scope argument is
 * unused.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashStateDto
import kotlinx.coroutines.CoroutineScope

/** Open a shift with the entered float; a blank float opens with "0". */
internal class CashShiftScreenCashShiftScreenBodyClosure1x1x1x3x3x2x1x1(
    private val ops: CashOps,
    private val floatInput: MutableState<String>,
    private val cashState: MutableState<CashStateDto?>,
    private val info: MutableState<String?>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = ops.open(floatInput.value.ifBlank { "0" })) {
            is ApiResult.Success -> { cashState.value = r.data; info.value = null; error.value = null }
            is ApiResult.Error -> error.value = r.message
        }
        // This runs after either result branch, so busy is cleared whether opening succeeded or
        // failed.
        busy.value = false
    }
}
