package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.launch

private fun addFiles(
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String?>,
    pages: androidx.compose.runtime.snapshots.SnapshotStateList<IpPage>,
    ops: InvoicePhotoOps,
    files: List<File>,
) {
    if (files.isEmpty()) return
    error.value = null
    scope.launch {
        // An invoice holds at most 6 pages
        val room = 6 - pages.size
        // room can be negative when pages already exceeds 6; clamping to 0 makes take() return
        // nothing, so no files are prepared. E.g. 4 pages, 5 files: only the first 2 are prepared.
        val results = ops.prepare(files.take(maxOf(0, room)))
        for (res in results) {
            // Rechecked per result because pages may have grown since room was computed; extra
            // results past 6 are dropped silently.
            res.getOrNull()?.let { if (pages.size < 6) pages.add(it) }
            // Each failed file overwrites error, so only the last failure's message is shown.
            res.exceptionOrNull()?.let { error.value = ((it.message ?: tr("inv_bad_photo"))) }
        }
    }
}

private fun read(
    pages: androidx.compose.runtime.snapshots.SnapshotStateList<IpPage>,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    ops: InvoicePhotoOps,
    aiFiles: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    rows: androidx.compose.runtime.snapshots.SnapshotStateList<IpRow>,
    supplierId: MutableState<Int>,
    suppliers: MutableState<List<SSupplier>>,
    ings: MutableState<List<SIng>>,
    invNo: MutableState<String>,
    invDate: MutableState<LocalDate>,
    incl: MutableState<Boolean>,
    discount: MutableState<String>,
    result: MutableState<IpResult?>,
) {
    // Guards against a second parse while one is running; busy is cleared on both Ok and Err.
    if (pages.isEmpty() || busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        when (val r = ops.parse(pages.toList(), supplierId.value)) {
            is ApiResult.Err -> {
                error.value = r.message.ifBlank { wt("ip_failed") }
                busy.value = false
            }
            is ApiResult.Ok -> {
                val invoice = IpResult.of(obj(r.result))
                // Lists are reloaded before matching so the ingredient check below sees current
                // ingredients.
                loadLists(ops, suppliers, ings)
                // A supplierId of 0 or less from the parse keeps the user's current choice.
                if (invoice.supplierId > 0) supplierId.value = invoice.supplierId
                invNo.value = invoice.invoiceNo
                invDate.value = DDate.parseYmd(invoice.invoiceDate)
                // A null pricesIncl leaves the existing setting untouched.
                invoice.pricesIncl?.let { incl.value = it == 1 }
                discount.value = if (invoice.discount > 0) SF.q4(invoice.discount) else ""
                aiFiles.clear()
                aiFiles.addAll(invoice.photos)
                rows.clear()
                for (line in invoice.lines) {
                    // Keep the matched ingredient only if it exists in the loaded list
                    val iid = line.ingredientId.takeIf { it > 0 && ings.value.any { s -> s.id == it } } ?: 0
                    rows.add(
                        IpRow(
                            line = line,
                            ingredientId = iid,
                            factor = SF.q4(line.factor),
                            quantity = line.qty?.let { SF.q4(it) } ?: "",
                            price = line.price?.let { SF.q4(it) } ?: "",
                            save = line.via != "alias",
                            via = if (iid > 0) line.via else "",
                            vatRate = vatFor(suppliers, supplierId, line.vat),
                        )
                    )
                }
                // Set last so observers see rows and fields already filled.
                result.value = invoice
                busy.value = false
            }
        }
    }
}
