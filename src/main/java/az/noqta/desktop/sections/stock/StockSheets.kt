/*
 * Modal sheets for single-row stock actions: receiving a hand-entered supplier invoice, adjusting
 * a quantity and moving stock between warehouses, plus one sheet for adding warehouses. Each sheet
 * keeps its fields, busy flag and error in remembered state and enables Save only once its inputs
 * parse. On save it hands a form map to the private StockModel.send, which posts on model.scope
 * and reports through the busy, error and success callbacks. actionWh chooses the warehouse that
 * receive and adjust post to, and the starting source for a move. On success the sheets call only
 * onDone; closing the sheet is left to the caller.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.pos.jsonOf
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.num
import kotlinx.coroutines.launch
import java.time.LocalDate

/** The warehouse a row's action works on: the one picked, else the branch's main (or first) one. */
private fun StockModel.actionWh(): Int = currentWh.takeIf { it > 0 }
    ?: (whs.firstOrNull { it.main && !it.deleted } ?: whs.firstOrNull { !it.deleted })?.id ?: 0

/** Posts [form] to [path]; busy while it runs, the error in [err], [onOk] on success. */
private fun StockModel.send(path: String, form: Map<String, Any?>, busy: (Boolean) -> Unit, err: (String?) -> Unit, onOk: () -> Unit) {
    // busy is set and the old error cleared before the coroutine starts, so the sheet locks at
    // once and a stale error disappears on a retry.
    busy(true); err(null)
    scope.launch {
        // On Err the server message goes to err and onOk is skipped. On Ok, onOk runs while busy
        // is still true.
        when (val r = Api.post(path, form)) {
            is ApiResult.Ok -> onOk()
            is ApiResult.Err -> err(r.message)
        }
        // busy is cleared after either outcome.
        busy(false)
    }
}

/**
 * A supplier invoice entered by hand for one product: supplier, invoice number and date, quantity,
 * unit cost and expiry. It goes to the warehouse as received ("panel/invoice-receive").
 */
@Composable
internal fun StockReceiveSheet(model: StockModel, r: SStockRow, onClose: () -> Unit, onDone: (String) -> Unit) {
    var suppliers by remember { mutableStateOf<List<SSupplier>>(emptyList()) }
    // Suppliers load once. A failed load becomes an empty list, which hides the supplier picker,
    // so no supplier_id is sent.
    LaunchedEffect(Unit) { suppliers = runCatching { SLoad.suppliers() }.getOrDefault(emptyList()) }
    var supplierId by remember { mutableStateOf(0) }
    var invNo by remember { mutableStateOf("") }
    // The invoice date starts at today; a null date is sent as a null invoice_date.
    val invDateState = remember { mutableStateOf<LocalDate?>(LocalDate.now()) }
    var qty by remember { mutableStateOf("") }
    // The unit cost is prefilled from the ingredient's stored cost formatted by SF.post. It stays
    // empty when the ingredient is not in model.ings or has no cost. This is worked out only once,
    // because remember has no key.
    var cost by remember { mutableStateOf(model.ings.firstOrNull { it.id == r.ingredientId }?.cost?.let(SF::post) ?: "") }
    // The expiry starts empty and is sent as null unless a date is chosen.
    val expiresState = remember { mutableStateOf<LocalDate?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // The quantity must be above zero, but the cost may be zero. For example, qty "3" with cost
    // "0" allows saving, while qty "0" or an unreadable cost keeps Save disabled.
    val q = num(qty)?.takeIf { it > 0 }
    val c = num(cost)?.takeIf { it >= 0 }
    // The invoice carries a single line for this row's ingredient, serialised through jsonOf, and
    // goes to actionWh's warehouse. onDone receives the success text to show.
    DSheet(
        title = "${wt("stock_receive_btn")} · ${r.name}", onClose = onClose, busy = busy, error = err,
        canSave = q != null && c != null,
        onSave = {
            val line = mapOf("ingredient_id" to r.ingredientId, "qty" to SF.post(q!!), "unit_cost" to SF.post(c!!),
                "expires" to expiresState.value?.toString())
            model.send("panel/invoice-receive", mapOf(
                "branch_id" to model.branchId, "warehouse_id" to model.actionWh(),
                "supplier_id" to supplierId.takeIf { it > 0 }, "invoice_no" to invNo.trim(),
                "invoice_date" to invDateState.value?.toString(), "lines" to jsonOf(listOf(line)),
            ), { busy = it }, { err = it }) { onDone(wt("stock_receive_success")) }
        },
    ) {
        // The entry for 0 means "no supplier", and takeIf turns a supplierId of 0 into a null
        // supplier_id.
        if (suppliers.isNotEmpty()) DPicker(wl("supplier"), listOf(0 to "—") + suppliers.map { it.id to it.name }, supplierId, { supplierId = it })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SLabeled(wl("inv_no"), Modifier.weight(1f)) { DField(value = invNo, onValueChange = { invNo = it }) }
            SLabeled(wl("inv_date"), Modifier.weight(1f), StockSheetsStockReceiveSheetClosure3x1x2(invDateState))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DField("${wt("stock_col_qty")} (${r.unit})", qty, { qty = it }, Modifier.weight(1f), numeric = true)
            DField(wl("unit_cost"), cost, { cost = it }, Modifier.weight(1f), numeric = true)
        }
        SLabeled(wl("exp_until"), Modifier.fillMaxWidth(), StockSheetsStockReceiveSheetClosure3x12x1(expiresState))
    }
}

/** Writes off (or, as a surplus, adds) a quantity of one product with a reason: "panel/stock-adjust". */
@Composable
internal fun StockAdjustSheet(model: StockModel, r: SStockRow, onClose: () -> Unit, onDone: () -> Unit) {
    // reason is writeoff, spoilage or surplus. Only surplus sends a positive qty_delta; the other
    // two negate it, so qty 2.5 as spoilage sends -2.5.
    var reason by remember { mutableStateOf("writeoff") }
    var qty by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // The quantity is always typed as a positive number; its direction comes from reason.
    val q = num(qty)?.takeIf { it > 0 }
    DSheet(
        title = "${wt("stock_adjust_btn")} · ${r.name}", onClose = onClose, busy = busy, error = err, canSave = q != null,
        onSave = {
            model.send("panel/stock-adjust", mapOf(
                "branch_id" to model.branchId, "ingredient_id" to r.ingredientId, "warehouse_id" to model.actionWh(),
                "qty_delta" to SF.post(if (reason == "surplus") q!! else -q!!), "reason" to reason, "note" to note.trim(),
            ), { busy = it }, { err = it }, onDone)
        },
    ) {
        // The current quantity is shown for reference only; nothing here limits the amount written
        // off to it.
        Text("${wt("stock_col_qty")}: ${SF.q(r.qty)} ${r.unit}", style = inter(13.sp, color = NQ.gray))
        SSegmented(listOf("writeoff" to wl("adj_writeoff"), "spoilage" to wl("adj_spoilage"), "surplus" to wl("adj_surplus")), reason) { reason = it }
        DField("${wt("stock_col_qty")} (${r.unit})", qty, { qty = it }, numeric = true)
        DField(wl("note"), note, { note = it })
    }
}

/** Moves a quantity of one product from one warehouse of the branch to another: "panel/stock-move". */
@Composable
internal fun StockMoveSheet(model: StockModel, r: SStockRow, onClose: () -> Unit, onDone: () -> Unit) {
    val live = model.whs.filter { !it.deleted }
    // The source starts at actionWh: the picked warehouse, else the branch's main one, else its
    // first live one.
    var from by remember { mutableStateOf(model.actionWh()) }
    // The target starts at the first live warehouse that differs from the source. It is 0 when
    // there is no other, which keeps Save disabled.
    var to by remember { mutableStateOf(live.firstOrNull { it.id != from }?.id ?: 0) }
    var qty by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val q = num(qty)?.takeIf { it > 0 }
    // Saving needs a positive quantity, a chosen target and two different warehouses.
    DSheet(
        title = "${wl("wh_move")} · ${r.name}", onClose = onClose, busy = busy, error = err,
        canSave = q != null && from != to && to > 0,
        onSave = {
            model.send("panel/stock-move", mapOf(
                "branch_id" to model.branchId, "ingredient_id" to r.ingredientId,
                "from_wh" to from, "to_wh" to to, "qty" to SF.post(q!!),
            ), { busy = it }, { err = it }, onDone)
        },
    ) {
        // Each option shows the row's quantity in that warehouse, read from byWh by the id as
        // text; a missing entry shows 0. Both pickers share this list.
        val opts = live.map { it.id to "${it.name} · ${SF.q(r.byWh[it.id.toString()] ?: 0.0)} ${r.unit}" }
        DPicker(wl("wh_from"), opts, from, { from = it })
        DPicker(wl("wh_to"), opts, to, { to = it })
        DField("${wt("stock_col_qty")} (${r.unit})", qty, { qty = it }, numeric = true)
    }
}

/** The branch's warehouses; a new one is added by name ("panel/warehouse-save"). */
@Composable
internal fun WarehousesSheet(model: StockModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // This sheet's own scope runs model.loadWh after a successful save.
    val scope = rememberCoroutineScope()
    DSheet(
        title = wl("wh_manage"), onClose = onClose, busy = busy, error = err, canSave = name.isNotBlank(),
        saveLabel = wl("wh_add"),
        onSave = {
            model.send("panel/warehouse-save", mapOf("branch_id" to model.branchId, "name" to name.trim(), "deleted" to false),
                { busy = it }, { err = it }) { name = ""; scope.launch { model.loadWh() } }
        },
    ) {
        // Only non-deleted warehouses are listed, read from model.whs on each composition.
        for (w in model.whs.filter { !it.deleted }) Text(w.name, style = inter(13.sp, color = NQ.black))
        DField(wl("wh_name"), name, { name = it })
    }
}
