/*
 * Registers a guest from phone digits with an empty name through panel/guest-quick-add. If that
 * works, it attaches the new guest to the order; if not, it shows the error.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj

import kotlinx.coroutines.CoroutineScope

// Qonağı tez qeydiyyatdan keçir (panel/guest-quick-add), uğurlu isə birbaşa bağla.
internal class PosOrderDialogsGuestSheetClosure4x4x1x1(
    private val digits: String,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val order: Order,
    private val onAttached: (String) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // On Ok, the result object goes to attachGuest together with the stored scope, busy, error
        // and callback; the coroutineScope argument is not used, and busy is cleared only in the
        // Err branch.
        when (val r = Api.post("panel/guest-quick-add", mapOf("phone" to digits, "name" to ""))) {
            is ApiResult.Ok -> attachGuest(scope, busy, error, order, onAttached, obj(r.result))
            is ApiResult.Err -> {
                // The error message is recorded first, then busy is set to false so the sheet can
                // be used again.
                setGuestError(error, r.message)
                setGuestBusy(busy, false)
            }
        }
    }
}
