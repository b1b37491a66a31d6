package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.num
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

/**
 * Posts the adjustment to `panel/pay-adjust`; on success shows a toast and
 * reports back, otherwise stores the server's error message.
 */
internal class PayrollScreenAdjustSheetClosure2x1x1(
    private val onDone: (ok: Boolean) -> Unit,
    private val employee: MutableState<Int>,
    private val kind: MutableState<String>,
    private val amount: MutableState<String>,
    private val day: MutableState<LocalDate>,
    private val note: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs as a coroutine body; busy is expected to be set true by the caller before launch and is
     * cleared here whatever the outcome.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        // Normalise the amount when it parses as a number, otherwise send it as typed.
        val clean = num(amount.value)?.let { money2(it) } ?: amount.value
        val res = Api.post(
            "panel/pay-adjust",
            mapOf(
                "employee_id" to employee.value,
                "kind" to kind.value,
                "amount" to clean,
                "day" to DDate.ymd(day.value),
                "note" to note.value,
            ),
        )
        // Cleared before branching so both success and failure re-enable the sheet; onDone may
        // close it, so this must not come after.
        busy.value = false
        // Only success calls onDone, always with true; a failure leaves the sheet open with the
        // server message in error.
        when (res) {
            is ApiResult.Ok -> { Toast.show(wt("fin_saved")); onDone(true) }
            is ApiResult.Err -> error.value = res.message
        }
    }
}
