/*
 * Retries the listed failed print jobs, clears the shared busy flag once the retry returns or
 * throws, and shows a toast only when the result reports ok.
 */
package az.noqta.desktop.staff.ui

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.printing.PrintFailure
import az.noqta.desktop.staff.printing.PrintJobs
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/**
 * Uğursuz çap işlərini yenidən göndərir; sonda busy-ni söndürür,
 * nəticə uğurlu olduqda bildiriş göstərir.
 */
internal class PrintErrorHostPrintErrorHostClosure3x1x1x1(
    private val list: List<PrintFailure>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A thrown exception becomes null, so busy is still cleared but no toast appears.
        val out = runCatching { PrintJobs.retry(list) }.getOrNull()
        busy.value = false
        if (out?.ok == true) Toast.show(tr("print_retry_ok"))
    }
}
