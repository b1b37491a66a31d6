/*
 * Deletes one table by id through the panel/table-delete endpoint as a suspend block. On an error
 * result it shows the message as a toast and leaves local state as it was. On success it updates
 * the shared list and selection.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/** Deletes a table on the server, then drops it locally and clears the selection if it was selected. */
internal class HallMapHallMapScreenClosure8x3x1x1(
    private val id: Int,
    private val tables: SnapshotStateList<HMTable>,
    private val selectedId: MutableState<Int?>,
    private val fName: MutableState<String>,
    private val fSeats: MutableState<String>,
    private val fZone: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        when (val r = Api.post("panel/table-delete", mapOf("id" to id))) {
            is ApiResult.Err -> Toast.show(r.message)
            is ApiResult.Ok -> {
                // Removes every entry with this id, so duplicates go too.
                tables.removeAll { it.id == id }
                // Runs after the removal, so select gets null together with the already-shortened
                // list and form field states.
                if (selectedId.value == id) select(tables, selectedId, fName, fSeats, fZone, null)
            }
        }
    }
}
