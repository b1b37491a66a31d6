/*
 * Posts a delete request for one ingredient by id, then either toasts success and bumps the tick
 * state to reload, or toasts the error.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

/** Delete one ingredient. */
internal suspend fun deleteIngredient(ingredient: Ing, tick: MutableState<Int>) {
    // On failure, a blank server message falls back to the localized delete-failed text.
    when (val r = Api.post("panel/ingredient-delete", mapOf("id" to ingredient.id))) {
        is ApiResult.Ok -> {
            Toast.show(wt("ingredient_deleted"))
            reload(tick)
        }
        is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("ingredient_delete_failed") })
    }
}
