/*
 * Defines the stock count screen's view states and the count and count-line records parsed from
 * JSON, plus helpers that send typed fact quantities to the server. ScCount.of parses a count and
 * maps each element of its lines array through ScLine.of. flushThenBack posts unsaved facts for a
 * draft count, cancelling any autosave job first, and navigates back only once that post has
 * succeeded. batch turns the raw text for each line id into the request payload.
 */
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

/**
 * Screen states; Doc carries the id of the count it shows.
 */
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
        // A null input is replaced with obj(null), so the same accessors and defaults still run.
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
    // A null count also lands here, so nothing is posted; past this check c is a non-null draft.
    if (c?.status != "draft") {
        onBack()
        return
    }
    // Cancelled so the pending autosave does not run alongside this final save.
    autosave?.cancel()
    scope.launch {
        // With no unsaved edits, the code skips the post and goes straight back.
        if (dirty) {
            when (val r = Api.post("panel/count-setfact", mapOf(
                "id" to c.id,
                "facts" to batch(facts),
                "save" to true,
            ))) {
                is ApiResult.Ok -> {
                    // A non-empty errors array keeps the user on the screen with a toast instead
                    // of leaving.
                    if (!obj(r.result).arr("errors").isEmpty()) {
                        Toast.err(ls("sc_flush_failed"))
                        return@launch
                    }
                }
                is ApiResult.Err -> {
                    // Failed requests show the message and also stay on the screen.
                    Toast.err(r.message)
                    return@launch
                }
            }
        }
        onBack()
    }
}

private fun batch(facts: Map<Int, String>): List<Map<String, Any?>> =
    facts.entries.map { (lid, raw) ->
        buildMap {
            put("id", lid)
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
    // The pending autosave is cancelled before saved runs, which receives whether the count is
    // still a draft.
    autosave?.cancel()
    saved(c?.status == "draft", saving, facts, onDirty = onDirty) { onSaving(it) }
}
