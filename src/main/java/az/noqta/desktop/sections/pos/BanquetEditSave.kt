/*
 * Posts a banquet's edited name, time, guest count and note, then clears the busy flag and runs
 * onDone on success or toasts the error.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Toast
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The POST `panel/banquet-update` call with the edits, then onDone on success or a toast on error. */
internal suspend fun saveBanquetEdit(
    b: Banquet,
    inF: DateTimeFormatter,
    onDone: () -> Unit,
    name: MutableState<String>,
    at: MutableState<LocalDateTime?>,
    guests: MutableState<String>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Empty guest text is sent as "0"; the name is trimmed, the note is not.
    val r = Api.post("panel/banquet-update", mapOf(
        "id" to b.id,
        "name" to name.value.trim(),
        "banquet_at" to at.value?.format(inF),
        "guests" to guests.value.ifEmpty { "0" },
        "banquet_note" to note.value,
    ))
    // Cleared before the branch, so both outcomes end busy.
    busy.value = false
    when (r) { is ApiResult.Ok -> onDone(); is ApiResult.Err -> Toast.show(r.message) }
}
