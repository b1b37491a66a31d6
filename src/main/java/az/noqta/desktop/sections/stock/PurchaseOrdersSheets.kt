/*
 * Two stock sheets that turn server data into purchasing actions. AutoSuggestSheet loads the
 * server's suggestion per supplier into one flat list of AutoPick rows, each holding the index of
 * its supplier group. `AutoSuggestSheet$create` then posts one draft order for each group that
 * still has a ticked line with a positive qty. InvoiceImportSheet loads suppliers, warehouses and
 * stockable ingredients. parse reads a spreadsheet and rebuilds the InvRow lines from the server's
 * matching, setExpiry fills each untouched line's expiry, and invoiceImportReceive posts the ready
 * lines as one receipt. The functions share the sheets' MutableState holders and snapshot lists,
 * passed in as parameters and changed in place.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.num
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Auto-suggest: what runs below its minimum, grouped by supplier, made into draft orders ──

/** The server's suggestion per supplier; the ticked lines become one draft order per supplier. */
@Composable
internal fun AutoSuggestSheet(branchId: Int, onClose: () -> Unit, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // A pick's group is an index into this list, so the list must keep its order once the picks
    // are built.
    val groups = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // One flat list across all suppliers, so the save check and the grouping step can each scan a
    // single list.
    val picks = remember { mutableStateListOf<AutoPick>() }
    // Starts true so the "none" text stays hidden until the first load has finished.
    val busy = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on branchId, so a change of branch runs the load again.
    LaunchedEffect(branchId) {
        when (val r = Api.get("panel/purchase-auto-suggest", mapOf("branch_id" to branchId))) {
            is ApiResult.Ok -> {
                groups.value = r.result.objs()
                // Every suggested line becomes a pick with its group index and its suggested qty
                // as editable text; for example, supplier A with two lines and supplier B with one
                // give picks in groups 0, 0 and 1.
                groups.value.forEachIndexed { g, o -> o.os("lines").forEach { l -> picks.add(AutoPick(g, l, SF.q(d(l, "qty")))) } }
            }
            is ApiResult.Err -> error.value = r.message
        }
        // Runs after both outcomes, so a failed load also ends the busy state.
        busy.value = false
    }
    // onSave gets the same state, in the same order, that `AutoSuggestSheet$create` takes. canSave
    // needs at least one ticked pick whose qty reads as a number above 0.
    DSheet(
        wt("pa_auto_title"), onClose,
        onSave = PurchaseOrdersAutoSuggestSheetClosure2x1x1(groups.value, scope, busy, picks, error, branchId, onDone),
        saveLabel = wt("pa_auto_create"), width = 640.dp, busy = busy.value,
        canSave = picks.any { it.on && (num(it.qty) ?: 0.0) > 0 }, error = error.value,
    ) {
        // Shown only when loading has finished and the server suggested no lines.
        if (!busy.value && picks.isEmpty()) Text(wt("pa_auto_none"), style = inter(13.sp, color = NQ.gray))
        groups.value.forEachIndexed { g, o ->
            Text(s(o, "supplier_name").ifEmpty { wt("pa_no_supplier") }, style = inter(14.sp, FontWeight.SemiBold, NQ.black))
            // Each supplier heading lists only the picks carrying its own index, so every line
            // stays under the supplier it came from.
            picks.filter { it.group == g }.forEach { p ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Ticking and editing write into the AutoPick itself, and the values are read
                    // again when the orders are made.
                    DCheck(s(p.line, "name"), p.on, onChange = { p.on = it }, modifier = Modifier.weight(1f))
                    // Shows the current stock against the minimum, the reason the line was
                    // suggested.
                    Text("${SF.q(d(p.line, "stock"))} / ${SF.q(d(p.line, "min_qty"))} ${s(p.line, "unit")}", style = inter(12.sp, color = NQ.gray))
                    DInput(p.qty, onChange = { p.qty = it }, modifier = Modifier.width(90.dp), numeric = true)
                }
            }
        }
    }
}

/** One draft order per supplier group with ticked lines; reports how many were made. */
internal fun `AutoSuggestSheet$create`(
    groups: List<JsonObject>, scope: CoroutineScope, busy: MutableState<Boolean>, picks: SnapshotStateList<AutoPick>,
    error: MutableState<String?>, branchId: Int, onDone: (String) -> Unit,
) {
    // Busy is set and the old error cleared before the coroutine starts, so the sheet shows the
    // pending state at once.
    busy.value = true
    error.value = null
    // Only ticked lines whose qty reads above 0 are kept, grouped by supplier index, so a supplier
    // with nothing ticked gets no order; for example, picks (0, on, "5"), (0, off, "3") and (1,
    // on, "") leave only group 0, and one order is posted.
    val chosen = picks.filter { it.on && (num(it.qty) ?: 0.0) > 0 }.groupBy { it.group }
    scope.launch {
        var made = 0
        // Orders are posted one at a time, in group order.
        for ((g, ls) in chosen) {
            // supplier_id is read from groups at index g, so groups must be the list the picks
            // were built from. Each line carries the entered qty and the suggested unit_cost.
            val r = Api.post("panel/purchase-order-save", mapOf(
                "branch_id" to branchId, "supplier_id" to i(groups[g], "supplier_id"), "note" to wt("pa_auto_note"),
                "lines" to Gson().toJson(ls.map { mapOf("ingredient_id" to i(it.line, "ingredient_id"), "qty" to num(it.qty), "unit_cost" to d(it.line, "unit_cost")) }),
            ))
            // The first failure stops the loop: orders already posted stay, the count is not
            // reported and onDone is not called.
            if (r is ApiResult.Err) { error.value = r.message; busy.value = false; return@launch }
            made++
        }
        busy.value = false
        // Reached only when every post succeeded, so made equals the number of supplier groups
        // sent.
        onDone(wt("pa_auto_done", made))
    }
}

// ── Invoice import: a supplier's spreadsheet, matched line by line to ingredients, received into stock ──

/** The spreadsheet import: pick supplier and file, check each line's ingredient, receive the ready ones. */
@Composable
internal fun InvoiceImportSheet(branchId: Int, onClose: () -> Unit, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // parse clears and refills this list.
    val rows = remember { mutableStateListOf<InvRow>() }
    val suppliers = remember { mutableStateOf<List<SSupplier>>(emptyList()) }
    // 0 means no supplier is picked. Saving stays off until a supplier is set, and parse sends
    // this value for the server's matching.
    val supplierId = remember { mutableStateOf(0) }
    val whs = remember { mutableStateOf<List<SWh>>(emptyList()) }
    // Stays 0 until the warehouses load, and stays 0 if the branch has none.
    val wh = remember { mutableStateOf(0) }
    val invNo = remember { mutableStateOf("") }
    // Defaults to today. It may be null, and the receipt then sends an empty invoice_date.
    val invDate = remember { mutableStateOf<LocalDate?>(DDate.today()) }
    val incl = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-empty value is a refusal message from the receipt, shown in SRefusedAlert until that
    // alert is dismissed.
    val refused = remember { mutableStateOf("") }
    val ings = remember { mutableStateOf<List<SIng>>(emptyList()) }
    val newName = remember { mutableStateOf("") }
    val newUnit = remember { mutableStateOf("") }
    // The line whose new ingredient is being made; while it is set, the second sheet is shown.
    val creating = remember { mutableStateOf<InvRow?>(null) }
    // Keyed on Unit, so this loads once while the sheet stays in the composition. The warehouse
    // choice defaults only if it is still unset, and only stockable ingredients are offered.
    LaunchedEffect(Unit) {
        suppliers.value = SLoad.suppliers()
        whs.value = SLoad.warehouses(branchId)
        if (wh.value == 0) wh.value = whs.value.firstOrNull()?.id ?: 0
        ings.value = SLoad.ingredients().filter { it.stockable }
    }
    // Falls back from the picked supplier's own VAT term, when it is set and non-empty, to "none".
    // parse gives this value to lines that arrive without their own VAT.
    val supplierVat = suppliers.value.firstOrNull { it.id == supplierId.value }?.terms?.vat?.ifEmpty { null } ?: "none"
    // A line is ready when it is linked to an ingredient (id above 0) and its qty reads above 0.
    // This is recomputed on each recomposition and used both for the save check and for the
    // receipt.
    val ready = rows.filter { it.ingredientId > 0 && (num(it.qty) ?: 0.0) > 0 }
    DSheet(
        wt("ii_title"), onClose,
        onSave = PurchaseOrdersInvoiceImportSheetClosure2x1x1(ready, scope, busy, error, branchId, onDone, supplierId, wh, invNo, invDate, incl, refused),
        saveLabel = wt("ii_receive"), width = 1100.dp, busy = busy.value, canSave = ready.isNotEmpty() && supplierId.value > 0,
        error = error.value,
        content = PurchaseOrdersInvoiceImportSheetClosure3(rows, ready, scope, supplierVat, suppliers, supplierId, whs, wh, invNo, invDate,
            incl, busy, error, ings, newName, newUnit, creating),
    )
    // A line's new ingredient: name and unit prefilled from the sheet; made, it is linked to the line.
    creating.value?.let { row ->
        DSheet(wt("ii_create"), { creating.value = null }, onSave = {
            scope.launch { PurchaseOrdersInvoiceImportSheetClosure4x2x1x1(row, newName, newUnit, error, ings).invoke(this); creating.value = null }
        }, saveLabel = wt("save"), width = 420.dp, canSave = newName.value.isNotBlank()) {
            DField(wt("ii_col_ing"), newName.value, { newName.value = it })
            DField(wt("ii_unit"), newUnit.value, { newUnit.value = it })
        }
    }
    // Dismissing the alert empties refused, which removes it.
    if (refused.value.isNotEmpty()) SRefusedAlert(refused.value) { refused.value = "" }
}

/** Reads [f] and has the server match its lines to ingredients (remembered links first, then names). */
internal fun parse(
    scope: CoroutineScope, error: MutableState<String?>, busy: MutableState<Boolean>, rows: SnapshotStateList<InvRow>,
    supplierId: MutableState<Int>, ings: MutableState<List<SIng>>, supplierVat: String, f: File,
) {
    // Busy is set before the coroutine starts and covers both the file read and the server call.
    busy.value = true
    scope.launch {
        // The file is read on the IO dispatcher. Any exception becomes the error, or the generic
        // text if it has no message, and the parse ends with rows left as they were.
        val sheet = withContext(Dispatchers.IO) { runCatching { SSheetFile.read(f) } }.getOrElse {
            error.value = it.message ?: wt("error_generic"); busy.value = false; return@launch
        }
        // The sheet is sent with the supplier picked at that moment, so the matching depends on
        // which supplier is chosen when parsing.
        when (val r = Api.post("panel/invoice-import-parse", mapOf("supplier_id" to supplierId.value, "rows" to Gson().toJson(sheet)))) {
            is ApiResult.Err -> error.value = r.message
            is ApiResult.Ok -> {
                // Old rows are cleared only after a successful response; after an error they stay.
                rows.clear()
                r.result.objs().forEach { p ->
                    val vat = s(p, "vat")
                    // A line with its own VAT is flagged by the second argument, and a line
                    // without one takes supplierVat. The factor falls back to 1 when the server
                    // gives 0 or less. via "memory" sets the fourth argument.
                    val row = InvRow(p, vat.isNotEmpty(), i(p, "ingredient_id"), s(p, "via") == "memory",
                        SF.q(d(p, "factor").takeIf { it > 0 } ?: 1.0), s(p, "qty"), s(p, "price"), vat.ifEmpty { supplierVat }, null)
                    // Fills the expiry from the linked ingredient's shelf life as each line is
                    // added.
                    setExpiry(ings, row)
                    rows.add(row)
                }
                // A successful response with no lines still shows an error.
                if (rows.isEmpty()) error.value = wt("ii_empty")
            }
        }
        busy.value = false
    }
}

/** An untouched line's expiry: today plus its ingredient's shelf life, none without one. */
internal fun setExpiry(ings: MutableState<List<SIng>>, r: InvRow) {
    // Once a line's expiry is touched, it is kept as it is.
    if (r.expiresTouched) return
    // Shelf life 7 gives a date seven days from today. A shelf life of 0, no matching ingredient
    // or no link sets the expiry to null.
    r.expires = ings.value.firstOrNull { it.id == r.ingredientId }?.shelfDays?.takeIf { it > 0 }?.let { DDate.today().plusDays(it.toLong()) }
}

/** Receives the ready lines as one supplier invoice; the remembered links are kept for the next import. */
internal fun invoiceImportReceive(
    ready: List<InvRow>, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, branchId: Int,
    onDone: (String) -> Unit, supplierId: MutableState<Int>, wh: MutableState<Int>, invNo: MutableState<String>,
    invDate: MutableState<LocalDate?>, incl: MutableState<Boolean>, refused: MutableState<String>,
) {
    // Busy is set and the error cleared before posting.
    busy.value = true
    error.value = null
    scope.launch {
        val r = Api.post("panel/invoice-receive", mapOf(
            "branch_id" to branchId, "supplier_id" to supplierId.value, "warehouse_id" to wh.value, "invoice_no" to invNo.value,
            "invoice_date" to invDate.value?.toString().orEmpty(), "prices_incl_vat" to if (incl.value) "1" else "0", "source" to "import",
            "lines" to Gson().toJson(ready.map { l ->
                val f = num(l.factor)?.takeIf { it > 0 } ?: 1.0
                // The qty is multiplied by the factor and the unit cost divided by it, so the line
                // total stays the same; for example, 3 at 12.00 with factor 6 are sent as 18 at
                // 2.00. An unreadable factor, or one of 0 or less, counts as 1, and an unreadable
                // qty or price counts as 0.
                mapOf("ingredient_id" to l.ingredientId, "qty" to (num(l.qty) ?: 0.0) * f, "unit_cost" to (num(l.price) ?: 0.0) / f,
                    "vat_rate" to l.vat, "expires" to l.expires?.toString(), "name" to s(l.p, "name"), "remember" to if (l.remember) 1 else 0)
            }),
        ))
        // Busy is cleared before the result is handled, whatever the result.
        busy.value = false
        // Code "refused" goes to the refusal alert and any other error to the sheet's error line.
        // On success, the message counts the lines sent.
        when (r) {
            is ApiResult.Ok -> onDone(wt("ii_done", ready.size))
            is ApiResult.Err -> if (r.code == "refused") refused.value = r.message else error.value = r.message
        }
    }
}

/**
 * Each of these accessors does a single get or set on the holder it is given, with no other
 * effect.
 */
internal fun invoiceImportInvDate(invDate: MutableState<LocalDate?>): LocalDate? = invDate.value
internal fun setInvoiceImportInvDate(invDate: MutableState<LocalDate?>, d: LocalDate?) { invDate.value = d }
internal fun invoiceImportNewName(newName: MutableState<String>): String = newName.value
internal fun invoiceImportNewUnit(newUnit: MutableState<String>): String = newUnit.value
internal fun setInvoiceImportError(error: MutableState<String?>, s: String?) { error.value = s }
internal fun invoiceImportIngs(ings: MutableState<List<SIng>>): List<SIng> = ings.value
internal fun setInvoiceImportIngs(ings: MutableState<List<SIng>>, l: List<SIng>) { ings.value = l }
