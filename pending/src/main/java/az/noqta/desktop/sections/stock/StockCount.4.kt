package az.noqta.desktop.sections.stock

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private sealed interface SView {
    data object List : SView
    data object Wizard : SView
    data class Doc(val id: Int) : SView
}

data class ScLine(
    val id: Int, val item: Int, val variant: Int, val name: String, val sub: String,
    val unit: String, val book: Double?, val fact: Double?, val diff: Double?,
    val unitCost: Double?, val amount: Double?, val source: String,
) { companion object {
    fun of(o: JsonObject?): ScLine {
        val l = o ?: obj(null)
        return ScLine(
            l.int("id"), l.int("item"), l.int("variant"),
            l.str("name"), l.str("variantName"), l.str("unit"),
            l.num("book", Double.NaN).takeUnless { l.real("book") == null },
            l.real("fact"), l.real("diff"), l.real("unitCost"), l.real("amount"), l.str("source"),
        )
    }
} }

data class ScCount(
    val id: Int, val status: String, val warehouse: String, val source: String, val mode: String,
    val blind: Int, val branch: String, val warehouseName: String, val doneAt: String, val note: String,
    val lines: List<ScLine>,
) { companion object {
    fun of(o: JsonObject?): ScCount {
        val c = o ?: obj(null)
        return ScCount(
            c.int("id"), c.str("status", "draft"), c.str("warehouse"),
            c.str("source"), c.str("mode", "active"), c.int("blind"),
            c.str("branch"), c.str("warehouseName"), c.str("doneAt"), c.str("note"),
            c.arr("lines").map { ScLine.of(it as? JsonObject) },
        )
    }
} }

@Composable
private fun CountDoc(id: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Loadable<ScCount>>(Loadable.Loading) }
    val facts = remember { mutableStateMapOf<Int, String>() }
    var dirty by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var autosave by remember { mutableStateOf<Job?>(null) }
    var confirm by remember { mutableStateOf<SConfirmReq?>(null) }
    var approval: SApproval? by remember { mutableStateOf(null) }
    var tick by remember { mutableStateOf(0) }
    // Bumping tick reloads the document, for example after a retry or once the count is done.
    LaunchedEffect(tick) {
        when (val r = Api.get("panel/count-get", mapOf("id" to id))) {
            is ApiResult.Ok -> {
                val c = ScCount.of(obj(r.result))
                // Cleared before refilling so entries for lines gone after a reload do not linger.
                facts.clear()
                // Facts are kept as raw text per line id so partial input such as "1," survives; a
                // line without a fact starts as an empty string.
                c.lines.forEach { l -> facts[l.id] = l.fact?.let { SF.q(it) } ?: "" }
                // Freshly loaded values match the server, so nothing is pending.
                dirty = false
                state = Loadable.Loaded(c)
            }
            is ApiResult.Err -> state = Loadable.Failed(r.message)
        }
    }
    val c = state.loaded
    DPage(
        title = c?.let { "${wt("sc_doc")} #${it.id} · ${wt("sc_st_" + it.status)}" }
            ?: "${wt("sc_doc")} #$id",
        subtitle = c?.let {
            // Empty parts are dropped so the subtitle has no doubled separators.
            listOf(it.branch, it.warehouse, if (it.blind != 0) wt("sc_blind_short") else "", it.note)
                .filter { s -> s.isNotEmpty() }.joinToString(" · ")
        },
        actions = {
            DButton(wl("sc_back"), Icons.AutoMirrored.Outlined.ArrowBack, onClick = {
                flushThenBack(c, onBack, scope, dirty, autosave, saving, facts)
            })
            if (c?.status == "draft") {
                DButton(wt("sc_save"), Icons.Outlined.Save, onClick = {
                    scope.launch { saveDoc(c, autosave, saving, facts, { dirty = it }) { saving = it } }
                })
                DButton(wt("sc_sheet"), Icons.Outlined.Print, onClick = {
                    printSheet(c)
                })
                DButton(wt("sc_cancel"), Icons.Outlined.Cancel, onClick = {
                        confirm = SConfirmReq(wt("sc_cancel"), wt("sc_cancel_confirm"), wt("sc_cancel"), dangerous = true) {
                            // Stops a pending autosave so it cannot write to a count that is being
                            // cancelled.
                            autosave?.cancel()
                            scope.launch {
                                when (val r = Api.post("panel/count-cancel", mapOf("id" to c.id), ctx = 0)) {
                                    is ApiResult.Ok -> {
                                        Toast.ok(ls("sc_toast_canceled"))
                                        onBack()
                                    }
                                    is ApiResult.Err -> Toast.err(r.message)
                                }
                            }
                        }
                })
                DButton(wt("sc_do"), Icons.Outlined.Verified, BtnKind.Primary, onClick = {
                        confirm = SConfirmReq(wt("sc_do"), wt("sc_do_confirm"), wt("sc_do")) {
                            scope.launch {
                                // Settle every pending change before submitting.
                                autosave?.cancel(); autosave = null
                                // Runs after the pending autosave is cancelled, so the timer
                                // cannot write over the facts this save sends.
                                saveDoc(c, autosave, saving, facts, { dirty = it }) { saving = it }
                                // Submission is refused while changes remain unsaved, so the
                                // server never counts against stale facts.
                                if (dirty) {
                                    Toast.err(ls("sc_err_cant_with_dirty"))
                                    return@launch
                                }
                                // Marks the page busy for the submit call; both outcomes below
                                // reset it.
                                saving = true
                                when (val s = Api.post("panel/count-submit", mapOf("id" to c.id), ctx = 0)) {
                                    is ApiResult.Ok -> {
                                        saving = false
                                        val summary = obj(s.result)
                                        Toast.ok(ls("sc_toast_submitted"))
                                        approval = SApproval(
                                            approvalId = summary.int("approvalId"),
                                            message = summary.str("message", ls("sc_act")),
                                            onApproved = { countId ->
                                                approval = null
                                                scope.launch {
                                                    // Uses the id passed back by the approval rather
                                                    // than c.id.
                                                    when (val r = Api.post("panel/count-do", mapOf("id" to countId))) {
                                                        is ApiResult.Ok -> { Toast.ok(ls("sc_toast_done")); tick++ }
                                                        is ApiResult.Err -> Toast.err(r.message)
                                                    }
                                                }
                                            },
                                            onRejected = { approval = null },
                                        )
                                    }
                                    is ApiResult.Err -> {
                                        saving = false
                                        Toast.err(s.message)
                                    }
                                }
                            }
                        }
                })
            } else if (c?.status == "done") {
                // Export the done count (book / fact / diff / amount).
                val reportExportHeaders = listOf(
                    wt("techcard_ingredient"), wt("sc_col_unit"), wt("sc_col_book"), wt("sc_col_fact"),
                    wt("sc_col_diff"), wt("sc_col_cost"), wt("sc_col_amount"))
                DExportButton("inventory-${c.id}", reportExportHeaders) {
                    c.lines.map { l ->
                        listOf(
                            l.name, l.unit, l.book?.let { SF.q(it) } ?: "",
                            l.fact?.let { SF.q(it) } ?: "",
                            l.diff?.let { SF.q(it) } ?: "",
                            l.unitCost?.let { SF.q4(it) } ?: "",
                            if (l.fact == null) "" else SF.f2(l.amount ?: 0.0),
                        )
                    }
                }
                DButton(wt("sc_act"), Icons.Outlined.Print, BtnKind.Primary, onClick = {
                    printAct(c)
                })
            }
        },
    ) {
        DLoad(state, onRetry = { tick++ }) { cc ->
            countDocBody(search, saving, dirty, facts, scope, autosave)
        }
    }
    // Cancel any pending autosave when the document closes.
    DisposableEffect(Unit) {
        // Leaving the document must not let a timed save fire afterwards.
        onDispose {
            autosave?.cancel()
            autosave = null
        }
    }
    SConfirmHost(confirm) { confirm = null }
    SApprovalHost(approval) { approval = null }
}

/* ============================ shared ============================ */

/** '.' and ',' are both accepted as a decimal separator (a numpad gives ','). */
private fun norm(v: String?): String = v?.replace(',', '.')?.trim().orEmpty()

/** Flush pending count changes, then go back. */
private fun flushThenBack(
    c: ScCount?,
    onBack: () -> Unit,
    scope: CoroutineScope,
    dirty: Boolean,
    autosave: Job?,
    saving: Boolean,
    facts: Map<Int, String>,
) {
    // Only a draft can hold editable facts; any other status, or a count not yet loaded, leaves at
    // once.
    if (c?.status != "draft") {
        onBack()
        return
    }
    // Cancelled first so a queued autosave cannot post the same facts alongside this flush.
    autosave?.cancel()
    scope.launch {
        // With no unsaved edits nothing is posted and the page goes back immediately.
        if (dirty) {
            when (val r = Api.post("panel/count-setfact", mapOf(
                "id" to c.id,
                "facts" to batch(facts),
                "save" to true,
            ))) {
                is ApiResult.Ok -> {
                    // A reply that is Ok but lists per-line errors still counts as a failed flush;
                    // navigation stops so the unsaved entries stay on screen.
                    if (!obj(r.result).arr("errors").isEmpty()) {
                        Toast.err(ls("sc_flush_failed"))
                        return@launch
                    }
                }
                is ApiResult.Err -> {
                    Toast.err(r.message)
                    return@launch
                }
            }
        }
        onBack()
    }
}

/**
 * Sends every line, not only edited ones, so the server receives the whole fact sheet in one call.
 */
private fun batch(facts: Map<Int, String>): List<Map<String, Any?>> =
    facts.entries.map { (lid, raw) ->
        buildMap {
            put("id", lid)
            // A blank or unparsable entry still sends its id with no "fact" key, so the line is
            // posted without a counted value.
            val f = norm(raw).takeIf { it.isNotEmpty() }?.toDoubleOrNull()
            if (f != null) put("fact", f)
        }
    }

private fun saveDoc(
    c: ScCount?,
    autosave: Job?,
    saving: Boolean,
    facts: Map<Int, String>,
    onDirty: (Boolean) -> Unit,
    onSaving: (Boolean) -> Unit,
) {
    // A manual save supersedes any scheduled autosave.
    autosave?.cancel()
    // Saving is enabled only while the count is a draft; a null count counts as not draft.
    saved(c?.status == "draft", saving, facts, onDirty = onDirty) { onSaving(it) }
}
