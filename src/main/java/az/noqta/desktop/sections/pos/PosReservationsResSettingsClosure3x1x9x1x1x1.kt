/*
 * Runs as a coroutine body: it posts the form for branch bid, clears the saving flag, then swaps
 * in a form rebuilt from the reply or shows the error.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/** Saves the reservation settings and reloads the form from the server's reply. */
internal class PosReservationsResSettingsClosure3x1x9x1x1x1(
    private val form: ResForm,
    private val bid: Int,
    private val saving: MutableState<Boolean>,
    private val formState: MutableState<ResForm>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = Api.post("panel/reservation-config-save", form.form(bid))
        // Cleared before the branch so both success and error release the saving state.
        saving.value = false
        when (r) {
            is ApiResult.Ok -> {
                // The new form is built from the server's reply, not from local edits, so any
                // values the server changed show up.
                formState.value = ResForm(obj(r.result))
                Toast.show(wt("res_settings_saved"))
            }
            is ApiResult.Err -> {
                // A blank error message falls back to the generic text.
                Toast.show(r.message.ifBlank { wt("res_err_generic") })
            }
        }
    }
}
