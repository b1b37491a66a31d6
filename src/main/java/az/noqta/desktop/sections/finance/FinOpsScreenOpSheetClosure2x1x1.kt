/*
 * Posts the operation sheet's current fields to the server as one save request, then reports the
 * outcome. Each state is read once when the closure runs, so the request carries whatever the
 * sheet holds at that moment; the scope argument is not used. After the response, the busy flag is
 * cleared and either a toast with onDone(true) or an error message follows.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.num
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Saves the operation (POST panel/fin-op-save). */
internal class FinOpsScreenOpSheetClosure2x1x1(
    private val branchId: Int,
    private val onDone: (Boolean) -> Unit,
    private val kindState: MutableState<String>,
    private val articleState: MutableState<String>,
    private val amountState: MutableState<String>,
    private val dayState: MutableState<LocalDate>,
    private val methodState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The day passes as y-m-d.
        val amt = num(amountState.value)?.let { money2(it) } ?: amountState.value
        val r = Api.post(
            "panel/fin-op-save",
            mapOf(
                "branch_id" to branchId,
                "kind" to kindState.value,
                "article" to articleState.value,
                "amount" to amt,
                "day" to DDate.ymd(dayState.value),
                "method" to methodState.value,
                "note" to noteState.value,
            ),
        )
        // This runs before the result is examined, so the busy flag is cleared on both success and
        // error.
        busyState.value = false
        // Only success closes the sheet through onDone; an error stays visible in errorState and
        // onDone is not called.
        when (r) {
            is ApiResult.Ok -> { Toast.show(wt("fin_saved")); onDone(true) }
            is ApiResult.Err -> errorState.value = r.message
        }
    }
}
