/*
 * Creates a table by name in branch bid through the panel API.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

class TableCreateAction(private val bid: Int, private val name: String, private val newTable: MutableState<String>, private val tables: MutableState<List<Pair<String, String>>>) {
    suspend fun execute() {
        // On success the name field is cleared and tables is reloaded from the server; on failure
        // the field keeps its text and the server's message is shown.
        when (val r = Api.post("panel/table-create", mapOf("branch_id" to bid, "name" to name))) {
            is ApiResult.Ok -> { newTable.value = ""; loadTables(bid, tables) }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
