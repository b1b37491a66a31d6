package az.noqta.desktop.ui.kit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.tr
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/** When set, picks the file in place of the save dialog (a run without a screen, e.g. tests). */
var saveFileChooser: ((String) -> File?)? = null

/** Open a system save-file dialog (AWT) and return the chosen file path, or null if cancelled. */
fun saveFileDialog(defaultName: String, title: String = tr("mac_export")): File? {
    saveFileChooser?.let { return it(defaultName) }
    // Passing a null owner frame makes the dialog free-standing rather than tied to an AWT window.
    val d = FileDialog(null as Frame?, title, FileDialog.SAVE)
    d.file = defaultName
    // The dialog is modal, so this call blocks until the user picks a file or cancels.
    d.isVisible = true
    // A null file means the user cancelled; directory is only read after a name was chosen.
    val name = d.file ?: return null
    return File(d.directory, name)
}

/** When set, picks the files in place of the open dialogs (a run without a screen, e.g. tests). */
var openFileChooser: ((String) -> List<File>)? = null

/** Open a system file-picker (AWT). [exts] restricts the visible files (e.g. listOf("xlsx")). */
fun openFileDialog(title: String, exts: List<String> = emptyList()): File? {
    openFileChooser?.let { return it(title).firstOrNull() }
    val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
    // The filter lowercases only the file name, so extensions in exts must be given lowercase and
    // without the dot.
    if (exts.isNotEmpty()) d.filenameFilter =
        FilenameFilter { _, name -> exts.any { name.lowercase().endsWith(".$it") } }
    d.isVisible = true
    val name = d.file ?: return null
    return File(d.directory, name)
}

/** Multi-file picker. [exts] filters the visible files. */
fun openFilesDialog(title: String, exts: List<String> = emptyList()): List<File> {
    openFileChooser?.let { return it(title) }
    val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
    d.isMultipleMode = true
    if (exts.isNotEmpty()) d.filenameFilter =
        FilenameFilter { _, name -> exts.any { name.lowercase().endsWith(".$it") } }
    d.isVisible = true
    // In multiple mode the chosen files come from files, not file; a cancel yields an empty list.
    return d.files?.toList() ?: emptyList()
}

/** CSV builder: `;`-separated, BOM-prefixed, quotes fields containing `;`, `"` or newlines. */
fun csv(headers: List<String>, rows: List<List<String>>): String {
    fun esc(v: String): String =
        if (v.contains(';') || v.contains('"') || v.contains('\n')) "\"" + v.replace("\"", "\"\"") + "\"" else v
    // Rows are joined with CRLF; a field holding only a carriage return is not quoted.
    val body = (listOf(headers) + rows).joinToString("\r\n") { r -> r.joinToString(";") { esc(it) } }
    // The byte order mark lets spreadsheet apps detect UTF-8 instead of guessing a local code
    // page.
    return "\uFEFF$body"
}

/** Export button — writes [rows] as CSV via a native save dialog. */
@Composable
fun DExportButton(name: String, headers: List<String>, rows: () -> List<List<String>>) {
    // Rows are fetched lazily, only after a file was chosen, so the data reflects the moment of
    // saving.
    DButton(tr("mac_export"), Icons.Outlined.FileDownload, onClick = {
        val f = saveFileDialog("$name-${DDate.ymd(DDate.today())}.csv")
        if (f != null) runCatching { f.writeText(csv(headers, rows()), Charsets.UTF_8) }
            .onSuccess { Toast.show(tr("desk_saved_file", f.name)) }
            .onFailure { Toast.show(it.message ?: "error") }
    })
}
