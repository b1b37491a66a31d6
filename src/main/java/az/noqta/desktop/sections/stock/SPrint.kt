/*
 * Builds standalone printable HTML pages and opens them in the system browser. Callers escape
 * their text with esc and may add signs output to the body. They wrap that body with page and pass
 * the result to open. open writes the page to a temporary file and browses to it. The page's
 * script then starts printing shortly after it loads.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Toast
import java.awt.Desktop
import java.io.File

/** Basic browser document print: opens a standalone HTML page and auto-prints. */
object SPrint {
    /**
     * Replaces & first, so the ampersands added by the later entities are not escaped twice;
     * single quotes stay as they are.
     */
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** Print-ready HTML page (11px body, bordered table, signature lines). */
    fun page(title: String, body: String): String = buildString {
        append("<!doctype html><html><head><meta charset=\"utf-8\"><title>").append(esc(title)).append("</title>")
        append("<style>")
        append("body{font-family:Inter,Segoe UI,Arial,sans-serif;font-size:11px;color:#111;margin:24px}")
        append("h1{font-size:17px;margin:0 0 4px}p{margin:2px 0}")
        append("table{width:100%;border-collapse:collapse;margin-top:12px}")
        append("th,td{border:1px solid #999;padding:4px 6px;text-align:left}")
        append("th{background:#f2f2f2}td.n{text-align:right;white-space:nowrap}")
        append(".tot{margin-top:10px;font-weight:bold}")
        append(".sign{margin-top:36px;width:100%}")
        append(".sign td{border:none;border-top:1px solid #111;padding-top:4px;width:33%}")
        append(".sign td.gap{border-top:none;width:4%}")
        append("@media print{body{margin:0}}")
        append("</style></head><body>")
        // The body is inserted unescaped, so callers must pass any user text in it through esc.
        append(body)
        // Waits 300 ms after the load event before opening the print dialog.
        append("<script>window.onload=function(){setTimeout(function(){window.print()},300)}</script>")
        append("</body></html>")
    }

    /** Signature lines, one per label. */
    fun signs(labels: List<String>): String =
        "<table class=\"sign\"><tr>" + labels.joinToString("<td class=\"gap\"></td>") { "<td>${esc(it)}</td>" } + "</tr></table>"

    fun open(name: String, html: String) {
        try {
            // The current millisecond time gives repeated opens under the same name separate
            // files.
            val f = File(System.getProperty("java.io.tmpdir"), "noqta-$name-${System.currentTimeMillis()}.html")
            f.writeText(html, Charsets.UTF_8)
            Desktop.getDesktop().browse(f.toURI())
        } catch (e: Throwable) {
            // Any failure, including Desktop being unsupported on the platform, shows a toast
            // instead of propagating; a null message falls back to the generic error text.
            Toast.show(e.message ?: tr("error_generic"))
        }
    }
}
