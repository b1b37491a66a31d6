/*
 * Closes the shift through ops.close with the counted amount, then stores the returned state and
 * leaves closing mode. When the response carries a last-shift record, it also builds the summary
 * and points reportFor at that shift. Errors never carry the approval flag.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.CashStateDto
import kotlinx.coroutines.CoroutineScope

/** Close the shift and show the expected / counted / difference summary of the last shift. */
internal class CashShiftScreenCashShiftScreenClosure6x1x1(
    private val ops: CashOps,
    private val amount: String,
    private val onError: (String, Boolean) -> Unit,
    private val cashState: MutableState<CashStateDto?>,
    private val closing: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val reportFor: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = ops.close(amount)) {
            is ApiResult.Success -> {
                cashState.value = r.data
                closing.value = false
                // With no last-shift record, info and reportFor keep their old values.
                r.data.last?.let {
                    // Missing values print as 0.0. Only a positive diff gets an explicit "+", so
                    // diff 5.0 shows "+" before its formatted amount.
                    info.value = tr(
                        "cash_closed_result",
                        (it.expected ?: 0.0).formatAzn(), (it.counted ?: 0.0).formatAzn(),
                        "${if ((it.diff ?: 0.0) > 0.0) "+" else ""}${(it.diff ?: 0.0).formatAzn()}",
                    )
                    reportFor.value = it.id
                }
            }
            is ApiResult.Error -> onError(r.message, false)
        }
    }
}
