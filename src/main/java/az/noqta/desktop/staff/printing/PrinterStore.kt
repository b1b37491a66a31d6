package az.noqta.desktop.staff.printing

import az.noqta.desktop.core.AppDirs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Printer profillərini JSON-a yazıb oxuyan. Yol: `AppDirs.data/printers.json`.
 */
object PrinterStore {

    // lazy — AppDirs yalnız bu faylın ilk istifadəsində init olur.
    private val file: File by lazy { File(AppDirs.data, "printers.json") }
    private val gson = Gson()
    /**
     * Set on the first load, so copying from a sibling folder is tried at most once per session.
     */
    private var adoptChecked = false

    /**
     * printers.json-u oxuyur. Öz faylı yoxdursa, bu sessiyada ilk load-da qonşu
     * "biznes" və ya "terminal" qovluğundakı boş olmayan printers.json-u köçürür.
     */
    fun load(): List<PrinterConfig> {
        adoptSiblingOnce()
        val list: List<PrinterConfig> = runCatching {
            gson.fromJson<List<PrinterConfig>>(
                file.readText(),
                object : TypeToken<List<PrinterConfig>>() {}.type,
            )
        }.getOrNull() ?: emptyList()
        // Köhnə printers.json-da "departments" sahəsi olmaya bilər — Gson field-i
        // null qoyur (non-null Kotlin default-u ignor edir).
        return list.map { it.copy(departments = it.departments ?: emptyList()) }
    }

    private fun adoptSiblingOnce() {
        if (adoptChecked) return
        adoptChecked = true
        // An existing printers.json is never overwritten, even if it holds an empty list.
        if (file.exists()) return
        runCatching {
            val root = AppDirs.data.parentFile ?: return
            val type = object : TypeToken<List<PrinterConfig>>() {}.type
            // "staff" is filtered out, so only the "biznes" and "terminal" files are candidates,
            // in that order.
            val src = listOf("staff", "biznes", "terminal")
                .filter { it != "staff" }
                .map { File(File(root, it), "printers.json") }
                .firstOrNull { f ->
                    f.isFile && runCatching {
                        (gson.fromJson<List<PrinterConfig>>(f.readText(), type) ?: emptyList())
                            .isNotEmpty()
                    }.getOrDefault(false)
                } ?: return
            // Copies the raw text of the first sibling file that parses to a non-empty list; read
            // and write errors are swallowed.
            file.writeText(src.readText())
        }
    }

    fun save(list: List<PrinterConfig>) {
        // Write failures are swallowed, so a failed save leaves the old file in place without any
        // error.
        runCatching { file.writeText(gson.toJson(list)) }
    }
}
