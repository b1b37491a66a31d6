/*
 * Asks the panel API to delete one guest; success shows a toast then runs reload, and failure
 * shows the server message or a fallback when it is blank.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

internal suspend fun ClientsScreenDeleteGuest(g: Guest, reload: () -> Unit) {
    when (val r = Api.post("panel/guest-delete", mapOf("id" to g.id))) {
        is ApiResult.Ok -> { Toast.show(wt("guest_deleted")); reload() }
        is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("guest_delete_failed") })
    }
}
