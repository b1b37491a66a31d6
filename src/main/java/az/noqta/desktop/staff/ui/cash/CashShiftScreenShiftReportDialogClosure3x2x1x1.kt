/*
 * Sends the report for one shift id through ops and stores a status message paired with an error
 * flag. The busy flag is cleared afterwards.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.ApiResult
import kotlinx.coroutines.CoroutineScope

/**
 * Növbə hesabatını göndər + statusu yaz.
 * Serverin boş olmayan mesajı varsa o göstərilir.
 */
internal class CashShiftScreenShiftReportDialogClosure3x2x1x1(
    private val ops: CashOps,
    private val shiftId: Int,
    private val status: MutableState<Pair<String, Boolean>?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // On success, a null or blank server message falls back to the translated sent text. An
        // error shows its own message, flagged true.
        status.value =
            when (val r = ops.send(shiftId)) {
                is ApiResult.Success -> (r.data.message?.takeIf { it.isNotBlank() } ?: wt("cash_rep_sent")) to false
                is ApiResult.Error -> r.message to true
            }
        busy.value = false
    }
}
