package az.noqta.desktop.sections.finance

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Deletes a shift, then reloads the shift and mark lists; on failure shows the server message or a fallback. */
internal class TimesheetScreenTimesheetScreenClosure9x2x1x1(
    private val sh: JsonObject,
    private val reloadShifts: () -> Unit,
    private val reloadMarks: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Suspends until the server answers; the block runs inside the given coroutine scope,
        // which is itself unused here.
        val res = Api.post("panel/shift-delete", mapOf("id" to i(sh, "id")))
        when (res) {
            is ApiResult.Ok -> {
                Toast.show(wt("shift_deleted"))
                // Both lists are reloaded because deleting a shift can change the marks shown
                // alongside it.
                reloadShifts()
                reloadMarks()
            }
            is ApiResult.Err -> Toast.show(res.message.ifBlank { wt("shift_delete_failed") })
        }
    }
}
