/*
 * Deletes one modifier set inside a coroutine: it posts the set's id, reloads the list through
 * tick on success, and otherwise toasts the error message.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

internal class MenuModifiersMenuModifiersScreenClosure6x2x1x1(
    private val g: ModGroup, private val tick: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        when (val r = Api.post("panel/modgroup-delete", mapOf("id" to g.id))) {
            is ApiResult.Ok -> reloadMenuModifiers(tick)
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
