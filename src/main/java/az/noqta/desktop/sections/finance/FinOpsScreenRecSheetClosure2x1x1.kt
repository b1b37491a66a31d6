/*
 * Posts the receivable sheet's fields in one save request and handles the reply the same way the
 * operation save does. Unlike the operation save, the day is an integer sent unchanged and no
 * method key is included.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.num
import kotlinx.coroutines.CoroutineScope

/** Saves the receivable (POST panel/fin-rec-save). */
internal class FinOpsScreenRecSheetClosure2x1x1(
    private val branchId: Int,
    private val onDone: (Boolean) -> Unit,
    private val kindState: MutableState<String>,
    private val articleState: MutableState<String>,
    private val amountState: MutableState<String>,
    private val dayState: MutableState<Int>,
    private val noteState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If num can parse the amount, money2 is applied; otherwise the raw input text is sent.
        val amt = num(amountState.value)?.let { money2(it) } ?: amountState.value
        val r = Api.post(
            "panel/fin-rec-save",
            mapOf(
                "branch_id" to branchId,
                "kind" to kindState.value,
                "article" to articleState.value,
                "amount" to amt,
                "day" to dayState.value,
                "note" to noteState.value,
            ),
        )
        // The busy flag is cleared before the result is branched on, so the sheet unlocks on both
        // outcomes.
        busyState.value = false
        // Success shows the toast and calls onDone(true), while an error only sets errorState and
        // leaves the sheet open.
        when (r) {
            is ApiResult.Ok -> { Toast.show(wt("fin_saved")); onDone(true) }
            is ApiResult.Err -> errorState.value = r.message
        }
    }
}
