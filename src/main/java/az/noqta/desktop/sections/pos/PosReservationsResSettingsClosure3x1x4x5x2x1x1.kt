/*
 * Runs as a coroutine body that posts the trimmed new table name for branch bid. On success it
 * empties the input and reloads that branch's table list into tables. On failure it shows a toast
 * with the server message, or a generic localized text when that message is blank.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Creates a table with the typed name, then clears the name field and refreshes the list. */
internal class PosReservationsResSettingsClosure3x1x4x5x2x1x1(
    private val bid: Int,
    private val newTable: MutableState<String>,
    private val tables: MutableState<List<JsonObject>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        when (
            val create = Api.post("panel/table-create", mapOf("branch_id" to bid, "name" to newTable.value.trim()))
        ) {
            is ApiResult.Err -> Toast.show(create.message.ifBlank { wt("res_err_generic") })

            is ApiResult.Ok -> {
                // The name is cleared only after a successful create, so a failed request keeps
                // the typed text for another try. If the reload fails, the as? cast yields null
                // and tables keeps its old list.
                newTable.value = ""
                (Api.get("panel/table-list", mapOf("branch_id" to bid)) as? ApiResult.Ok)
                    ?.let { tables.value = objs(it.result) }
            }
        }
    }
}
