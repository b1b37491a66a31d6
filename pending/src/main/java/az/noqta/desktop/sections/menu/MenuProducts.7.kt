package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.openFileDialog
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Toplu əməliyyat ("stop"/"sale" → "stock" + in_stock). */
fun bulk(scope: CoroutineScope, bid: Int, selection: MutableState<Set<String>>, tick: MutableState<Int>, action: String, ids: Set<String>, params: Map<String, Any> = mapOf(), onDone: () -> Unit = {}) = scope.launch {
    // Both "stop" and "sale" are sent as the server action "stock". Only the in_stock flag below
    // tells them apart: stop sends "0", sale sends "1".
    val p = mutableMapOf<String, Any>("branch_id" to bid, "ids" to ids.joinToString(","), "action" to when (action) { "stop" -> "stock"; "sale" -> "stock"; else -> action })
    when (action) { "stop" -> p["in_stock"] = "0"; "sale" -> p["in_stock"] = "1" }
    // Caller params are merged last, so they override branch_id, ids, action or in_stock set
    // above.
    p.putAll(params)
    when (val r = Api.post("panel/menu-bulk", p, 60)) {
        is ApiResult.Ok -> { Toast.show(wt("io_bulk_done", i(obj(r.result), "done"))); setSelection(selection, emptySet()); reload(tick) }
        is ApiResult.Err -> Toast.show(r.message)
    }
    // Runs after both success and error, so callers can always reset their own state here.
    onDone()
}

/** Excel/CSV-də açılıb redaktə edilə bilən formatda ixrac. */
private fun exportOpt(v: Double?): MSheet.Cell = if (v != null) MSheet.Cell.N(v) else MSheet.Cell.T("")

private fun export(data: MenuData?, bid: Int, xlsx: Boolean) {
    // With no menu data loaded, nothing is exported.
    val d = data ?: return
    // Order must match the cell order built per row below.
    val headers = listOf("id", "title_az", "title_en", "title_ru", "composition_az", "composition_en", "composition_ru", "category", "price", "price_pickup", "price_delivery", "weight", "cost_price", "barcode", "vat", "department", "is_kitchen", "in_stock")
    val rows = d.items.map { m -> listOf<MSheet.Cell>(
        m.id.toIntOrNull()?.let { MSheet.Cell.N(it.toDouble()) } ?: MSheet.Cell.T(m.id),
        MSheet.Cell.T(m.titleAz), MSheet.Cell.T(m.titleEn), MSheet.Cell.T(m.titleRu),
        MSheet.Cell.T(m.compAz), MSheet.Cell.T(m.compEn), MSheet.Cell.T(m.compRu),
        MSheet.Cell.T(MCats.label(m.categoryId, d.cats)),
        MSheet.Cell.N(m.price), exportOpt(m.pricePickup), exportOpt(m.priceDelivery), MSheet.Cell.N(m.weight), exportOpt(m.costPrice),
        MSheet.Cell.T(m.barcode), MSheet.Cell.T(m.vat), MSheet.Cell.T(m.department),
        MSheet.Cell.N(if (m.isKitchen != 0) 1.0 else 0.0), MSheet.Cell.N(if (m.manualInStock != 0) 1.0 else 0.0),
    ) }
    val base = "acme-menu-$bid"
    if (xlsx) mSaveFile("$base.xlsx") { MSheet.xlsxBytes(base, headers, rows) }
    else mSaveFile("$base.csv") { MSheet.csvBytes(headers, rows) }
}

/** Redaktə edilmiş fayl (xlsx/csv) → toplu import: önizləmə → təsdiq. */
private fun startImport(scope: CoroutineScope, importRows: MutableState<List<Map<String, String>>>, bid: Int, importResult: MutableState<JsonObject?>) {
    val f = openFileDialog(wt("io_import"), listOf("xlsx", "csv", "txt")) ?: return
    val rows = runCatching { MSheet.read(f) }.getOrNull()
    // A read exception and an .xls extension both give the same read-failed toast.
    if (rows == null || f.extension.lowercase() == "xls") { Toast.show(wt("io_read_failed")); return }
    if (rows.isEmpty()) { Toast.show(wt("io_no_rows")); return }
    setImportRows(importRows, rows)
    scope.launch {
        // apply=0 asks only for a preview. Nothing is written until applyImport sends apply=1.
        when (val r = Api.post("panel/menu-import", mapOf("branch_id" to bid, "rows" to mJson(rows), "apply" to "0"), 60)) {
            is ApiResult.Ok -> setImportResult(importResult, obj(r.result))
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}

private fun applyImport(scope: CoroutineScope, importBusy: MutableState<Boolean>, bid: Int, importRows: MutableState<List<Map<String, String>>>, importResult: MutableState<JsonObject?>, tick: MutableState<Int>) {
    setImportBusy(importBusy, true)
    scope.launch {
        // Sends the rows stored at preview time, not a fresh read of the file, with a longer 120 s
        // timeout.
        val r = Api.post("panel/menu-import", mapOf("branch_id" to bid, "rows" to mJson(getImportRows(importRows)), "apply" to "1"), 120)
        // Busy flag and preview are cleared before the result is checked, so the preview closes on
        // error too.
        setImportBusy(importBusy, false)
        setImportResult(importResult, null)
        when (r) {
            is ApiResult.Ok -> { val c = o(obj(r.result), "counts"); Toast.show(wt("io_done", i(c, "new"), i(c, "update"))); reload(tick) }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
