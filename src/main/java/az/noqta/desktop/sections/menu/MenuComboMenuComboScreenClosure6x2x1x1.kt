/*
 * Deletes one combo as a suspend function value that ignores its scope argument: it posts the
 * combo id, and on success shows a toast and calls reload(tick). On failure it only shows a toast.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/* ── Delete: removes the combo, then reloads the list or shows the error ─── */

internal class MenuComboMenuComboScreenClosure6x2x1x1(
    private val c: Combo,
    private val tick: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A blank server error message is replaced by the localized fallback text.
        when (val r = Api.post("panel/combo-delete", mapOf("id" to c.id))) {
            is ApiResult.Ok -> { Toast.show(wt("combo_deleted")); reload(tick) }
            is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("combo_delete_failed") })
        }
    }
}
