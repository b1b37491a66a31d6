package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.num

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setWarehouse(wh: MutableState<Int>, i: Int) { wh.value = i }

private fun isBusy(busy: MutableState<Boolean>) = busy.value
private fun setBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }

private fun isJournalOpen(journalOpen: MutableState<Boolean>) = journalOpen.value
private fun setJournalOpen(journalOpen: MutableState<Boolean>, v: Boolean) { journalOpen.value = v }

/* ========================================================================= */
/* 3. Production                                                              */
/* ========================================================================= */

private fun produce(
    lines: SnapshotStateList<ProdLine>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: StockModel,
    onConfirm: (SConfirmReq) -> Unit,
    semis: List<SIng>,
    wh: MutableState<Int>,
    force: Boolean,
) {
    // Only rows whose quantity parses to a number above zero are sent; blank, unparsable or zero
    // rows are dropped.
    val items = lines.mapNotNull { l ->
        val q = num(l.qty)
        if (q != null && q > 0.0) mapOf("id" to l.semiId.toString(), "qty" to SF.post(q)) else null
    }
    // With no valid rows nothing is posted and busy is never set.
    if (items.isEmpty()) return
    setBusy(busy, true)
    scope.launch {
        val a = rawPost("panel/semi-produce", mapOf(
            "branch_id" to model.branchId, "items" to jsonOf(items),
            "warehouse_id" to (if (model.whs.size > 1) warehouseOf(wh) else 0),
            "force" to if (force) "1" else "0",
        ))
        // Busy is cleared before any branch, so every outcome, including the shortage prompt,
        // re-enables the controls.
        setBusy(busy, false)
        if (a == null) { Toast.show(tr("error_no_connection")); return@launch }
        // Show a list of shortages; on confirmation — repeat the call with `force`.
        if (a.s("code") == "short") {
            val list = a.os("shortages").joinToString("\n") {
                "${it.s("name")}: ${wt("pr_need")} ${SF.q(it.d("need"))}, " +
                    "${wt("pr_have")} ${SF.q(it.d("have"))} ${it.s("unit")}"
            }
            onConfirm(SConfirmReq(wt("semi_produce_btn"),
                "${wt("pr_short_confirm")}\n\n$list",
                wt("semi_produce_btn")) {
                // The retry rereads `lines` when confirmed, so any edits made since then are what
                // gets sent, now with force "1".
                produce(lines, scope, busy, model, onConfirm, semis, wh, true)
            })
            return@launch
        }
        // A shortage reply has already returned above, so it never surfaces as an error toast.
        if (a.s("status") != "success") {
            val msg = a.s("message")
            Toast.show(if (msg.isNotBlank()) msg else tr("error_generic"))
            return@launch
        }
        val r = a.o("result")
        Toast.show(wt("semi_produce_done", sm(r.d("cost"))))
        lines.clear()
        // After success the form resets to one line for the first semi, or stays empty when there
        // are none.
        semis.firstOrNull()?.let { s -> lines.add(ProdLine(s.id)) }
        model.loadStock(); model.loadProductions(); model.loadExpiry()
    }
}

private fun onJournalItemOk(scope: CoroutineScope, model: StockModel, it: ApiResult.Ok) {
    scope.launch { reloadAfterJournal(model) }
}

private fun productionItemLabel(it: SProdItem): CharSequence =
    "${it.name} × ${SF.q4(it.qty)} ${it.unit} = ${sm(it.cost)}"

private fun journalEntryLabel(it: Map.Entry<*, *>): CharSequence {
    @Suppress("UNCHECKED_CAST")
    val v = it.value as Pair<Double, String>
    return "${it.key} ${SF.q4(v.first)} ${v.second}"
}
