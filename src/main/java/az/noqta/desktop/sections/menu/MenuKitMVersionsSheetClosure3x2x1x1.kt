/*
 * Asks the server to restore the version held in v by posting its id, then shows a toast.
 * onRestored runs only on success, and the busy flag is cleared afterwards.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

internal class MenuKitMVersionsSheetClosure3x2x1x1(
    private val v: JsonObject,
    private val onRestored: () -> Unit,
    private val busyDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = Api.post("panel/techversion-restore", mapOf("id" to i(v, "id")))) {
            is ApiResult.Ok -> { Toast.show(wt("tv_restored")); onRestored() }
            is ApiResult.Err -> Toast.show(r.message)
        }
        // Runs after either result branch, so the busy flag is cleared on success and on error
        // alike.
        busyDelegate.value = false
    }
}
