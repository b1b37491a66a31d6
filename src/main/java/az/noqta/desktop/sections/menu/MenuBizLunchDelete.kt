/*
 * Posts a lunch's id for deletion, then reloads through tick on success or shows the error message
 * as a toast.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

internal suspend fun deleteLunch(lunch: Lunch, tick: MutableState<Int>) {
    val r = Api.post("panel/bizlunch-delete", mapOf("id" to lunch.id))
    when (r) {
        is ApiResult.Ok -> reload(tick)
        is ApiResult.Err -> Toast.show(r.message)
    }
}
