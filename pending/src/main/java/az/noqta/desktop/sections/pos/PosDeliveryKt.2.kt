package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Courier report for the selected period. */
private suspend fun loadReport(bid: Int, period: MutableState<DPeriod>, report: MutableState<JsonObject?>) {
    val r = Api.get(
        "panel/delivery-report",
        mapOf("branch_id" to bid, "from" to currentPeriod(period).fromString, "to" to currentPeriod(period).toString),
    )
    when (r) { is ApiResult.Ok -> report.value = obj(r.result); is ApiResult.Err -> Toast.show(r.message) }
}

/** Update an order's delivery status, then reload the order list and the courier report.
 *  A paid delivery also goes through the fiscal step and, if asked, prints a receipt. */
private fun setStatus(scope: kotlinx.coroutines.CoroutineScope, busy: MutableState<Boolean>,
    bid: Int, now: MutableState<java.time.LocalDateTime>, state: MutableState<Loadable<JsonObject?>>,
    sel: MutableState<Set<String>>, period: MutableState<DPeriod>, report: MutableState<JsonObject?>,
    o: DlvOrder, data: Map<String, String>, fiscalPrint: Boolean = false, printReceipt: Boolean = false,
) {
    // Ignores repeat clicks while a status request is in flight. assign does not check this flag.
    if (busy.value) return; busy.value = true
    scope.launch {
        // With map plus, keys in data win, so an "id" key in data would replace o.id.
        val r = Api.post("panel/delivery-status", mapOf("id" to o.id) + data)
        // Cleared before the fiscal step, printing and reloads, so another status change can start
        // while those still run.
        busy.value = false
        if (r is ApiResult.Err) { Toast.show(r.message); return@launch }
        Toast.show(wt("dlv_status_saved"))
        // Only a delivered order that has a pay_method goes through the fiscal step, so
        // payDelivered never triggers it.
        if (data["status"] == "delivered" && data["pay_method"] != null) {
            PosFiscal.afterPaid(o.id, bid, fiscalPrint)
            if (printReceipt) printReceiptNow(o.id, "delivery")
        }
        // Runs after the fiscal and print steps finish, so the list and report show their effects.
        load(bid, now, state, sel); loadReport(bid, period, report)
    }
}

/** Assign (cid > 0) / unassign (cid == 0) the selected orders
 *  as one bulk action. */
private fun assign(
    scope: kotlinx.coroutines.CoroutineScope, sel: MutableState<Set<String>>,
    busy: MutableState<Boolean>, bid: Int, now: MutableState<LocalDateTime>,
    state: MutableState<Loadable<JsonObject?>>, cid: Int,
) {
    // With nothing selected, no request is sent and busy is left unchanged.
    if (selectedIds(sel).isEmpty()) return
    busy.value = true
    scope.launch {
        val r = Api.post(
            "panel/delivery-assign",
            mapOf("ids" to selectedIds(sel).sorted().joinToString(","), "courier_eid" to if (cid == 0) "" else cid.toString()),
        )
        // Selection is cleared only on success, so after an error the same orders stay selected
        // for a retry.
        when (r) { is ApiResult.Ok -> setSelected(sel, emptySet()); is ApiResult.Err -> Toast.show(r.message) }
        busy.value = false; load(bid, now, state, sel)
    }
}

/** Pay dialog: closes it and marks the order delivered, paid with the chosen method. */
private fun payWithMethod(
    o: DlvOrder, payAsk: MutableState<DlvOrder?>, scope: CoroutineScope, busy: MutableState<Boolean>,
    bid: Int, now: MutableState<LocalDateTime>, state: MutableState<Loadable<JsonObject?>>,
    sel: MutableState<Set<String>>, period: MutableState<DPeriod>, report: MutableState<JsonObject?>,
    method: String, pr: Boolean, fp: Boolean,
) {
    setPayAsk(payAsk, null)
    setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "delivered", "pay_method" to method), fiscalPrint = fp, printReceipt = pr)
}

/** Pay dialog: closes it and marks the order delivered without a pay_method. */
private fun payDelivered(o: DlvOrder, payAsk: MutableState<DlvOrder?>, scope: CoroutineScope, busy: MutableState<Boolean>, bid: Int, now: MutableState<LocalDateTime>, state: MutableState<Loadable<JsonObject?>>, sel: MutableState<Set<String>>, period: MutableState<DPeriod>, report: MutableState<JsonObject?>) {
    setPayAsk(payAsk, null)
    setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "delivered"))
}

/** Pay dialog: closes it and reloads the order list. */
private fun payAndLoad(
    scope: CoroutineScope, payAsk: MutableState<DlvOrder?>, bid: Int,
    now: MutableState<LocalDateTime>, state: MutableState<Loadable<JsonObject?>>,
    sel: MutableState<Set<String>>,
) {
    setPayAsk(payAsk, null)
    scope.launch { load(bid, now, state, sel) }
}

/** Confirm a failure reason on the order → status failed, with the reason key and the
 *  trimmed reason text. */
private fun failDelivery(o: DlvOrder, failFor: MutableState<DlvOrder?>, key: MutableState<String>, text: MutableState<String>, scope: CoroutineScope, busy: MutableState<Boolean>, bid: Int, now: MutableState<LocalDateTime>, state: MutableState<Loadable<JsonObject?>>, sel: MutableState<Set<String>>, period: MutableState<DPeriod>, report: MutableState<JsonObject?>) {
    setFailFor(failFor, null)
    // Only the free text is trimmed. The reason key is sent as it is.
    setStatus(scope, busy, bid, now, state, sel, period, report, o, mapOf("status" to "failed", "reason_key" to key.value, "reason" to text.value.trim()))
}
