package az.noqta.desktop.sections.access

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

// Deletes the role by its code, then reloads the list or shows the error message.
internal class RolesScreenRolesScreenClosure6x2x1x1(
    private val r: AccRole,
    private val reload: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The list is reloaded only after the server accepts the delete; on failure the list is
        // left unchanged and only the message is shown.
        when (val res = Api.post("panel/role-delete", mapOf("code" to r.code))) {
            is ApiResult.Ok -> reload()
            is ApiResult.Err -> Toast.show(res.message)
        }
    }
}
