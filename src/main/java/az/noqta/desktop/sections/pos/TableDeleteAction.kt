/*
 * Deletes one table by id and drops it from the local list without refetching.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast

class TableDeleteAction(private val t: Pair<String, String>, private val tables: MutableState<List<Pair<String, String>>>, private val table: MutableState<String>) {
    suspend fun execute() {
        // The list is filtered by id (first), but the current selection is compared by name
        // (second) and cleared only when it was the deleted table; on error nothing changes except
        // a toast.
        when (val r = Api.post("panel/table-delete", mapOf("id" to t.first))) {
            is ApiResult.Ok -> { tables.value = tables.value.filterNot { it.first == t.first }; if (table.value == t.second) table.value = "" }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
