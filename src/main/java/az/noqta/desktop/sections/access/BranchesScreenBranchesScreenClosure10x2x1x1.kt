/*
 * Sends the branch id to the delete endpoint as a suspend function, shows a toast with the result,
 * and calls reload only on success.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/** Deletes a branch on the server, then reloads the list. */
internal class BranchesScreenBranchesScreenClosure10x2x1x1(
    private val b: AccBranch,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // On Err, a blank server message falls back to the localized failure text.
        when (val r = Api.post("panel/branch-delete", mapOf("id" to b.id))) {
            is ApiResult.Ok -> {
                Toast.show(wt("branch_deleted"))
                // A failed delete skips reload, so the list stays as shown.
                reload()
            }
            is ApiResult.Err ->
                Toast.show(r.message.ifBlank { wt("branch_delete_failed") })
        }
    }
}
