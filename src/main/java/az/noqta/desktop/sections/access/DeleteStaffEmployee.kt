/*
 * Deletes an employee on the server by id and reports the outcome in a toast.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

internal suspend fun deleteStaffEmployee(e: AccEmployee, reload: () -> Unit) {
    // reload runs only after success. A blank error message falls back to a stock text.
    when (val r = Api.post("panel/employee-delete", mapOf("id" to e.id))) {
        is ApiResult.Ok -> {
            Toast.show(wt("staff_deleted"))
            reload()
        }
        is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("staff_delete_failed") })
    }
}
