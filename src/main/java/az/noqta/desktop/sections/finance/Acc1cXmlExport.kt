package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.saveFileDialog

import com.google.gson.JsonParser

/**
 * 1C XML export — built by the server's panel export endpoint.
 * Native save dialog — the file lands wherever the user picks.
 */
internal suspend fun xmlExport(
    busy: MutableState<Boolean>,
    bid: Int, all: MutableState<Boolean>, period: MutableState<DPeriod>,
) {
    // busy covers only the network call and is cleared before any toast or dialog.
    busy.value = true; val b = Api.bytes("panel/acc-export", acc1cQuery(bid, all, period) + ("format" to "xml")); busy.value = false
    // A failed export comes back as a JSON object whose status is not
    // "success" — that JSON must never be saved as an .xml file.
    val err = b?.let { runCatching { JsonParser.parseString(String(it)).asJsonObject }.getOrNull() }
                ?.takeIf { it.s("status") != "success" }
                ?.let { it.s("message").ifBlank { tr("error_generic") } }
    // Checked first, because with no bytes err is also null.
    if (b == null) { Toast.show(tr("error_no_connection")); return }
    // A body that does not parse as a JSON object is treated as the XML itself.
    if (err != null) { Toast.show(err); return }
    // Cancel writes nothing.
    saveFileDialog("noqta-1c-${period.value.fromString}_${period.value.toString}.xml")?.let { f ->
        val r = runCatching { f.writeBytes(b) }
        if (r.isSuccess) Toast.show(tr("desk_saved_file", f.name))
        r.exceptionOrNull()?.let { Toast.show(it.message ?: "error") }
    }
}
