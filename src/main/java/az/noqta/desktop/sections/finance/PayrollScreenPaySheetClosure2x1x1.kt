package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.ui.kit.num
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * Posts the payment to `panel/payroll-pay`; on success reports back,
 * otherwise stores the server's error message.
 */
internal class PayrollScreenPaySheetClosure2x1x1(
    private val sheet: JsonObject,
    private val line: JsonObject,
    private val onDone: (ok: Boolean) -> Unit,
    private val amount: MutableState<String>,
    private val method: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * busy is cleared once Api.post returns, before the result is handled; callers set it true
     * beforehand.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        // Normalise the amount when it parses as a number, otherwise send it as typed.
        val clean = num(amount.value)?.let { money2(it) } ?: amount.value
        val res = Api.post(
            "panel/payroll-pay",
            mapOf(
                "id" to i(sheet, "id"),
                "employee_id" to i(line, "employee_id"),
                "amount" to clean,
                "method" to method.value,
            ),
        )
        busy.value = false
        // On error the message is kept for display and onDone is not called.
        when (res) {
            is ApiResult.Ok -> onDone(true)
            is ApiResult.Err -> error.value = res.message
        }
    }
}
