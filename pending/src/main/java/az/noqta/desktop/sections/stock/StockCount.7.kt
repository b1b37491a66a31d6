/*
 * Shows a dialog for starting a new stock count, in which the user picks a warehouse, a blind
 * flag, a note and a scope of either all items or a hand-picked list. Every field lives in Compose
 * state that the dialog's helpers read and write. The confirm button checks the scope, marks the
 * dialog busy and posts the choices to panel/count-create in a coroutine. Success hands the new id
 * to onCreated, and failure re-enables the dialog and shows the server message.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ════════════════════════════════════════════════════════════════════════════
//  CountCreate — ad + anbar + kor + qapsam
// ════════════════════════════════════════════════════════════════════════════

@Composable
private fun CountCreate(branchId: Int, whs: List<SWh>, onCancel: () -> Unit, onCreated: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts on the first warehouse's id, or 0 when whs is empty.
    val wh = rememberSaveable { mutableStateOf(whs.firstOrNull()?.id ?: 0) }
    // New counts default to blind mode.
    val blind = rememberSaveable { mutableStateOf(true) }
    // Holds the string "all" or "pick", and the radio buttons and the request compare against
    // exactly these literals.
    val scopeKind = rememberSaveable { mutableStateOf("all") }
    val note = rememberSaveable { mutableStateOf("") }
    // While true, the dialog cannot be dismissed and both buttons are disabled, so a second
    // request cannot start while one is in flight.
    val busy = rememberSaveable { mutableStateOf(false) }
    // Error text and picked ids use plain remember, unlike the saveable fields above, so they are
    // lost when saved state is restored.
    val err = remember { mutableStateOf<String?>(null) }
    val picked = remember { mutableStateListOf<Int>() }

    // Outside taps and back presses are ignored while busy, so the request's callbacks never run
    // against a closed dialog.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onCancel() },
        title = { Text(wt("new_count"), fontWeight = FontWeight.SemiBold) },
        text = {
            Column(Modifier.width(560.dp)) {
                createErrorCard(err)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    createWhsField(Modifier.weight(1f), whs, wh)
                    createBlindField(blind)
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { setCreateNote(note, it) },
                    label = { Text(wt("sc_title") + " / " + wt("comment")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(14.dp))
                // Scope is chosen by two radio buttons sharing one row, each taking half the
                // width.
                FormLabel(wt("sc_scope"), Modifier.padding(bottom = 6.dp))
                Row(Modifier.fillMaxWidth()) {
                    Row(Modifier.weight(1f).padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = scopeKind.value == "all",
                            onClick = { setCreateScopeKind(scopeKind, "all") })
                        Text(wt("sc_scope_all"), fontSize = 13.sp)
                    }
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = scopeKind.value == "pick",
                            onClick = { setCreateScopeKind(scopeKind, "pick") })
                        Text(wt("sc_scope_pick"), fontSize = 13.sp)
                    }
                }
                // The picker appears only in pick mode; ids picked earlier stay in the list after
                // switching back to "all" but are not sent.
                if (createScopeKind(scopeKind) == "pick") { StockPicker(picked, Modifier.height(220.dp)) }
            }
        },
        confirmButton = {
            val sub = click@{
                // An empty pick list is rejected before any network call, and busy is never set in
                // that case.
                if (createScopeKind(scopeKind) == "pick" && picked.isEmpty()) {
                    setCreateError(err, wt("sc_pick_some")); return@click
                }
                // Busy is set and any earlier error cleared before the coroutine starts, so the
                // spinner shows at once.
                setCreateBusy(busy, true);
                setCreateError(err, null)
                scope.launch {
                    // The blind flag goes as "1" or "0", and the note is cut to its first 300
                    // characters.
                    val r =
                        Api.post(
                            "panel/count-create",
                            mapOf(
                                "branch_id" to branchId,
                                "warehouse_id" to createWarehouseId(wh),
                                "blind" to if (createBlind(blind)) "1" else "0",
                                "ingredient_ids" to if (createScopeKind(scopeKind) == "pick") picked.sorted()
                                    .joinToString(",") else "",
                                "note" to createNote(note).take(300)
                            )
                        )
                    when (r) {
                        is ApiResult.Ok -> {
                            // Busy is left true on success, so the dialog stays locked until the
                            // caller acts on the id taken from the response's "id" field.
                            onCreated(r.result.obj().i("id"))
                        }

                        is ApiResult.Err -> {
                            // On failure the dialog is unlocked and the server message is shown,
                            // so the user can retry with the same inputs.
                            setCreateBusy(
                                busy,
                                false
                            ); setCreateError(err, r.message)
                        }
                    }
                }
            }
            Button(onClick = sub, enabled = !busy.value) {
                // While busy, a small spinner tinted for the primary button replaces the label.
                if (busy.value) CircularProgressIndicator(
                    Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary
                ) else Text(wt("create"))
            }
        },
        dismissButton = { TextButton(onClick = onCancel, enabled = !busy.value) { Text(wt("cancel")) } }
    )
}

/**
 * Passing null clears the message; the confirm handler does this before each new request.
 */
private fun setCreateError(error: MutableState<String?>, s: String?) {
    error.value = s
}

// ════════════════════════════════════════════════════════════════════════════
//  CountDoc
// ════════════════════════════════════════════════════════════════════════════

