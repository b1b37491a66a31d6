/*
 * Fetches the file bytes with Api.bytes on the caller's context, then moves to the IO dispatcher
 * for writing the cached copy and launching the viewer, so a failed download never touches disk.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast

import java.awt.Desktop
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads an invoice document, caches it and opens it in the OS viewer;
 *  failures are shown as a toast. */
internal class InvoiceDocsDocFileClosure2x1x1(private val id: Int, private val name: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val path = "panel/invoice-docfile"
        // A null from Api.bytes ends the call after a generic toast, and nothing is written.
        val bytes = Api.bytes(path, mapOf("id" to id, "f" to name)) ?: run {
            Toast.show(tr("error_generic")); return
        }
        withContext(Dispatchers.IO) {
            runCatching {
                val dir = File(AppDirs.cache, "invoices").apply { mkdirs() }
                // File(name).name keeps only the last path segment, so id 7 with name
                // "a/b/scan.pdf" is saved as "7-scan.pdf"; the id prefix keeps same-named files of
                // different invoices apart.
                val f = File(dir, "$id-${File(name).name}").apply { writeBytes(bytes) }
                Desktop.getDesktop().open(f)
            }.onFailure { Toast.show(it.message ?: tr("error_generic")) }
        }
    }
}
