/*
 * Renders one production journal entry with a cancel action, and posts semi-finished production
 * requests that are retried with force once the user accepts the listed shortages. Production
 * keeps only rows with a positive quantity, posts them through rawPost and, on success, resets the
 * rows and reloads stock, productions and expiry on the model. Cancelling an entry first hands a
 * confirmation request to the caller, then goes through runAction, then cancelResult. The small
 * helpers read or write MutableState values that the screen owns and passes in.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.sections.pos.jsonOf
import az.noqta.desktop.core.Api
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.runAction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.num
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─── Production journal ───────────────────────────────────────────────────

@Composable
internal fun JournalItem(
    p: SProduction,
    model: StockModel,
    onConfirm: (SConfirmReq) -> Unit,
) {
    val cancelled = p.status == "cancelled"
    val scope = rememberCoroutineScope()
    // Sum consumed quantities per item name, keeping the last seen unit.
    val agg = LinkedHashMap<String, Pair<Double, String>>()
    // The map keeps names in first-seen order, so two entries "Flour" 2 kg and "Flour" 3 kg become
    // one entry, Flour → (5.0, kg).
    for (c in p.consumed) {
        val prev = agg[c.name]
        agg[c.name] = ((prev?.first ?: 0.0) + c.qty) to c.unit
    }
    // A cancelled entry gets a half-transparent background and a faint title.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(NQ.grayLight.copy(alpha = if (cancelled) 0.5f else 1f)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The id and creation time always appear, while warehouse and author are added only
            // when non-empty, for example "#12 · time · Main".
            Text(
                "#${p.id} · ${SF.at(p.created)}" +
                    (if (p.warehouse.isEmpty()) "" else " · ${p.warehouse}") +
                    (if (p.by.isEmpty()) "" else " · ${p.by}"),
                Modifier.weight(1f),
                style = inter(13.sp, FontWeight.SemiBold, if (cancelled) NQ.faint else NQ.black),
            )
            if (cancelled) {
                SBadge("${wt("pr_cancelled")} ${SF.at(p.cancelledAt)}", STone.muted)
            } else {
                // The lambda is rebuilt only when onConfirm, scope, p or model changes. A click
                // does not cancel by itself: it passes a danger confirmation to the caller, and
                // only its accept callback sends the request.
                DButton(wt("pr_cancel"), Icons.AutoMirrored.Outlined.Undo, onClick = remember(onConfirm, scope, p, model) { {
                    onConfirm(SConfirmReq(wt("pr_cancel"), wt("pr_cancel_confirm"), wt("pr_cancel"), danger = true) {
                        // runAction shows the success message and passes ok on to cancelResult,
                        // which does nothing when ok is false.
                        runAction(scope, wt("pr_cancelled"), { cancelProductionRequest(p) }) { ok ->
                            cancelResult(scope, model, ok)
                        }
                    })
                } })
            }
        }
        // Each item reads "name × qty unit = cost", and items are joined with " · ".
        Text(p.items.joinToString(" · ", transform = remember { { it: SProdItem -> itemLabel(it) } }), style = inter(12.sp, color = NQ.text2))
        Text(
            "${wt("pr_written_off")}: ${agg.entries.joinToString(", ", transform = remember { { entryLabel(it) } })}",
            style = inter(12.sp, color = NQ.gray),
        )
    }
}

private fun setWarehouse(wh: MutableState<Int>, i: Int) { wh.value = i }

private fun isBusy(busy: MutableState<Boolean>) = busy.value

private fun isJournalOpen(journalOpen: MutableState<Boolean>) = journalOpen.value
private fun setJournalOpen(journalOpen: MutableState<Boolean>, v: Boolean) { journalOpen.value = v }

/* ========================================================================= */
/* 3. Production                                                              */
/* ========================================================================= */

internal fun produce(
    lines: SnapshotStateList<ProdLine>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: StockModel,
    onConfirm: (SConfirmReq) -> Unit,
    semis: List<SIng>,
    wh: MutableState<Int>,
    force: Boolean,
) {
    // A row whose qty does not parse, or parses to zero or less (for example "abc" or "0"), is
    // dropped. Each kept row is sent as a string id and a qty formatted by SF.post.
    val items = lines.mapNotNull { l ->
        val q = num(l.qty)
        if (q != null && q > 0.0) mapOf("id" to l.semiId.toString(), "qty" to SF.post(q)) else null
    }
    // With nothing to send, busy is never set and no request is made.
    if (items.isEmpty()) return
    setBusy(busy, true)
    scope.launch {
        val a = rawPost("panel/semi-produce", mapOf(
            "branch_id" to model.branchId, "items" to jsonOf(items),
            "warehouse_id" to (if (model.whs.size > 1) warehouseOf(wh) else 0),
            "force" to if (force) "1" else "0",
        ))
        // Busy is cleared before any branch, so every early return below leaves it false.
        setBusy(busy, false)
        // rawPost gives null only when the reply is marked offline.
        if (a == null) { Toast.show(tr("error_no_connection")); return@launch }
        // Show a list of shortages; on confirmation — repeat the call with `force`.
        if (a.s("code") == "short") {
            // Each shortage becomes one line, "name: need X, have Y unit".
            val list = a.os("shortages").joinToString("\n") {
                "${it.s("name")}: ${wt("pr_need")} ${SF.q(it.d("need"))}, " +
                    "${wt("pr_have")} ${SF.q(it.d("have"))} ${it.s("unit")}"
            }
            onConfirm(SConfirmReq(wt("semi_produce_btn"),
                "${wt("pr_short_confirm")}\n\n$list",
                wt("semi_produce_btn")) {
                // The retry reuses the same rows and state, but with force true, so "force" is
                // sent as "1".
                produce(lines, scope, busy, model, onConfirm, semis, wh, true)
            })
            return@launch
        }
        // Any reply that is not a success shows the server message, or a generic error when that
        // message is blank.
        if (a.s("status") != "success") {
            val msg = a.s("message")
            Toast.show(if (msg.isNotBlank()) msg else tr("error_generic"))
            return@launch
        }
        val r = a.o("result")
        Toast.show(wt("semi_produce_done", sm(r.d("cost"))))
        lines.clear()
        // After success the rows shrink to a single row for the first semi, or to none if semis is
        // empty.
        semis.firstOrNull()?.let { s -> lines.add(ProdLine(s.id)) }
        model.loadStock(); model.loadProductions(); model.loadExpiry()
    }
}

/**
 * The result argument is ignored; only the reload is launched.
 */
private fun onJournalItemOk(scope: CoroutineScope, model: StockModel, it: ApiResult.Ok) {
    scope.launch { reloadAfterJournal(model) }
}

private fun productionItemLabel(it: SProdItem): CharSequence =
    "${it.name} × ${SF.q4(it.qty)} ${it.unit} = ${sm(it.cost)}"

/**
 * This assumes the value is a Pair<Double, String>, as built by the aggregation in JournalItem.
 */
private fun journalEntryLabel(it: Map.Entry<*, *>): CharSequence {
    @Suppress("UNCHECKED_CAST")
    val v = it.value as Pair<Double, String>
    return "${it.key} ${SF.q4(v.first)} ${v.second}"
}

internal suspend fun cancelProductionRequest(p: SProduction): ApiResult = StockScreenJournalItemClosure2x1x1x1x1x1(p).invoke()

internal fun cancelResult(scope: CoroutineScope, model: StockModel, ok: Boolean) {
    // A failed action launches nothing.
    if (ok) scope.launch(block = StockScreenJournalItemClosure2x1x1x1x1x2x1(model))
}

/**
 * coroutineScope suspends until the block and any coroutines it starts in this scope finish.
 */
internal suspend fun reloadAfterJournal(model: StockModel) = kotlinx.coroutines.coroutineScope {
    StockScreenJournalItemClosure2x1x1x1x1x2x1(model).invoke(this)
}

internal fun itemLabel(it: SProdItem): CharSequence = productionItemLabel(it)

internal fun entryLabel(it: Map.Entry<*, *>): CharSequence = journalEntryLabel(it)

internal fun warehouseOf(wh: MutableState<Int>): Int = wh.value

/** Posts [form] and answers the whole reply (status, code, result), or null without a connection. */
internal suspend fun rawPost(path: String, form: Map<String, Any?>): com.google.gson.JsonObject? =
    Api.postWhole(path, form).let { if (it.offline) null else it.root }
