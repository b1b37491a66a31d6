/*
 * Deletes one rule by posting its id, shows a toast with the message if the result is an Err, then
 * calls reload.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** POST panel/autodisc-delete, show the error if any, then reload. */
internal class AutoDiscScreenAutoDiscScreenClosure7x2x1x1(
    private val r: Rule,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (Api.post("panel/autodisc-delete", mapOf("id" to r.id)) as? ApiResult.Err)?.let { Toast.show(it.message) }
        // Runs even after a failed delete, so the list is reloaded either way.
        reload()
    }
}
