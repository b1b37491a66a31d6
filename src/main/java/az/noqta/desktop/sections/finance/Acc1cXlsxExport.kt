package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.saveFileDialog

import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch + native save-dialog + write the .xlsx. The workbook is
 * built off the main thread once the user has picked a path.
 */
internal suspend fun xlsxExport(
    busy: MutableState<Boolean>,
    bid: Int, all: MutableState<Boolean>, period: MutableState<DPeriod>,
    data: MutableState<JsonObject?>,
) {
    // Nothing loaded means no dialog opens and no file is touched.
    val d = acc1cLoad(busy, bid, all, period, data) ?: return
    // Native save dialog: choose a .xlsx path, or cancel.
    val f = saveFileDialog("noqta-${period.value.fromString}_${period.value.toString}.xlsx")
        ?: return // cancelled — leave everything untouched
    // Built on Dispatchers.Default, off the caller's thread, and only once a path is chosen, so a
    // cancel never pays for it.
    val bytes = withContext(Dispatchers.Default) { workbook(d) }
    val r = runCatching { f.writeBytes(bytes) }
    if (r.isSuccess) Toast.show(tr("desk_saved_file", f.name))
    r.exceptionOrNull()?.let { Toast.show(it.message ?: "error") }
}
