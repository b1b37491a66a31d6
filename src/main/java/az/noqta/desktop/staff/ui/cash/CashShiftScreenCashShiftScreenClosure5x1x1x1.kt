package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.MutableState
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashStateDto
import kotlinx.coroutines.CoroutineScope

/**
 * Run a cash movement. An error with code `need_approval` is passed to
 * [onError] with the flag set, so the caller can ask for approval.
 */
internal class CashShiftScreenCashShiftScreenClosure5x1x1x1(
    private val ops: CashOps,
    private val kind: String,
    private val amount: String,
    private val reason: String,
    private val pin: String,
    private val onError: (String, Boolean) -> Unit,
    private val cashState: MutableState<CashStateDto?>,
    private val moveKind: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Only the `need_approval` error code sets the approval flag; every other error, including one
     * with no code, reaches onError with false.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = ops.move(kind, amount, reason, pin)) {
            is ApiResult.Success -> {
                // The server's returned state replaces the local one; clearing moveKind afterwards
                // dismisses the movement entry only on success, so a failed entry stays open for
                // retry.
                cashState.value = r.data
                moveKind.value = null
            }
            is ApiResult.Error ->
                onError(r.message, r.code == "need_approval")
        }
    }
}
