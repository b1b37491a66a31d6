/*
 * Deletes one category by id when run as a suspend block. On success it shows a toast and calls
 * reload to refresh the list. On error it shows the server's message, or a fallback text when that
 * message is blank.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

// category-delete — on success toast + refresh.
internal class MenuCategoriesMenuCategoriesScreenClosure7x2x1x1(
    val c: Cat,
    val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = Api.post("panel/category-delete", mapOf("id" to c.id))) {
            is ApiResult.Ok -> {
                Toast.show(wt("category_deleted"))
                reload()
            }
            is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("category_delete_failed") })
        }
    }
}
