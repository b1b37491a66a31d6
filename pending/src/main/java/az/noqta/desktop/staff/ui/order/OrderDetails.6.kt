package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderItemLine
import az.noqta.desktop.staff.data.remote.OrderReturnResult
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors only read or write the state value, with no checks.
 */
private fun readReasonKey(reasonKey: MutableState<String>): String { return reasonKey.value }
 private fun writeReasonKey(reasonKey: MutableState<String>, s: String) { reasonKey.value = s }
private fun readComment(comment: MutableState<String>): String { return comment.value }
 private fun writeComment(comment: MutableState<String>, s: String) { comment.value = s }
private fun readRestock(restock: MutableState<Boolean>): Boolean { return restock.value }
 private fun writeRestock(restock: MutableState<Boolean>, z: Boolean) { restock.value = z }
private fun readAskPin(askPin: MutableState<Boolean>): Boolean { return askPin.value }
 private fun writeAskPin(askPin: MutableState<Boolean>, z: Boolean) { askPin.value = z }
private fun readPin(pin: MutableState<String>): String { return pin.value }
 private fun writePin(pin: MutableState<String>, s: String) { pin.value = s }
private fun readError(error: MutableState<String?>): String? { return error.value }
 private fun writeError(error: MutableState<String?>, s: String?) { error.value = s }
private fun readSending(sending: MutableState<Boolean>): Boolean { return sending.value }
 private fun writeSending(sending: MutableState<Boolean>, z: Boolean) { sending.value = z }

// Net price of one unit of a line: the line's net total (or price × qty) spread over its quantity.
private fun unitNetAt(lines: List<OrderItemLine>, i: Int): Double { val l = lines[i]; return (l.net ?: l.price * l.qty) / maxOf(1, l.qty) }

/**
 * Runs only when no request is in flight and the order has lines. Only lines with a positive
 * picked quantity are sent, as JSON objects of title, note (null becomes empty) and qty. Either a
 * reason key or a non-blank comment is required. Sending stays true after success and is reset
 * only on error. A "need_approval" error turns on askPin, so the next attempt also sends the PIN.
 */
private fun goReturn(lines: List<OrderItemLine>, scope: CoroutineScope, sending: MutableState<Boolean>, qty: SnapshotStateMap<Int, Int>, error: MutableState<String?>, reasonKey: MutableState<String>, comment: MutableState<String>, repo: Repository, order: OrderDto, onDone: (OrderReturnResult) -> Unit, restock: MutableState<Boolean>, askPin: MutableState<Boolean>, pin: MutableState<String>) { if (!readSending(sending) && lines.isNotEmpty()) { val picked = lines.mapIndexedNotNull { i, l -> val q = qty[i] ?: 0; if (q > 0) mapOf<String, Any?>("title" to l.title, "note" to (l.note ?: ""), "qty" to q) else null }; if (picked.isEmpty()) writeError(error, tr("return_pick")) else if (readReasonKey(reasonKey).isBlank() && readComment(comment).isBlank()) writeError(error, tr("cancel_need_reason")) else { writeSending(sending, true); writeError(error, null); scope.launch { when (val r = repo.orderReturn(order.id, Gson().toJson(picked), readReasonKey(reasonKey), readComment(comment).trim(), readRestock(restock), if (readAskPin(askPin)) readPin(pin) else null)) { is ApiResult.Success -> onDone(r.data); is ApiResult.Error -> { writeError(error, r.message); if (r.code == "need_approval") writeAskPin(askPin, true); writeSending(sending, false) } } } } } }
