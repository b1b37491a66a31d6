/*
 * Deletes one menu group by its id as a suspend lambda. On success it sets the shared changed flag
 * and reloads the groups. On failure it only shows the returned message in a toast.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** `panel/menugroup-delete`, then marks the list changed and reloads it. */
internal class MenuGroupsMGroupsManageSheetClosure8x2x1x1(
    private val g: MGroup,
    private val changedState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = Api.post("panel/menugroup-delete", mapOf("id" to g.id))) {
            is ApiResult.Ok -> {
                // Set before MGroups.load runs, so the change is already recorded whatever the
                // reload then does.
                changedState.value = true
                MGroups.load()
            }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
