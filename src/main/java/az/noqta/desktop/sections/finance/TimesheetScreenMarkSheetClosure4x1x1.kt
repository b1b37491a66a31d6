/*
 * Suspending callable that posts the form to the given path and reports the outcome through the
 * two caller-owned states and the onDone callback. It is built with its inputs first, then invoked
 * from a coroutine, where the result decides which states change.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/* Posts the mark form; clears the busy flag, then either confirms and closes or shows the error. */
internal class TimesheetScreenMarkSheetClosure4x1x1(
    private val path: String,
    private val form: Map<String, Any?>,
    private val onDone: (Boolean) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Both branches reset busy before anything else, and onDone is called only on Ok and only
        // with true, so after an Err the caller keeps control and reads the message from error.
        when (val r = Api.post(path, form)) {
            is ApiResult.Ok -> { busy.value = false; Toast.show(wt("fin_saved")); onDone(true) }
            is ApiResult.Err -> { busy.value = false; error.value = r.message }
        }
    }
}
