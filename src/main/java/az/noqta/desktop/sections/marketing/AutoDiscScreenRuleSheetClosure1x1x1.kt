/*
 * Saves a rule by posting the prepared payload, then on success calls onSaved followed by onClose,
 * or on failure stores the Err message in error.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

import kotlinx.coroutines.CoroutineScope

/** POST panel/autodisc-save; on success notify and close, otherwise show the error. */
internal class AutoDiscScreenRuleSheetClosure1x1x1(
    private val payload: Map<String, Any>,
    private val onSaved: () -> Unit,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.post("panel/autodisc-save", payload)
        // Cleared before the result is examined, so busy goes back to false on both success and
        // failure.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                onSaved()
                onClose()
            }
            is ApiResult.Err -> error.value = r.message
        }
    }
}
