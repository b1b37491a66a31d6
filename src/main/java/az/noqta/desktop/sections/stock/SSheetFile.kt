/*
 * Turns a spreadsheet file into a list of rows keyed by header name. read() chooses between the
 * XLSX path and the text path by the file's first bytes; both produce a grid of string rows, and
 * objects() then turns that grid into maps. The XLSX path opens the ZIP once, loads shared
 * strings, picks the first sheet through the workbook relationships, and places each cell by its
 * address. The text path decodes the bytes to a string and splits it with a quote-aware CSV
 * scanner.
 */
package az.noqta.desktop.sections.stock

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.math.floor
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Zero-dependency fayl oxuyucusu (.xlsx / .csv / .tsv / .txt; köhnə binary .xls dəstəklənmir).
 * Hamısı JDK (ZIP + DOM) ilə. Qaytarılan format: birinci sətir = başlıq,
 * sonrakılar = ad→dəyər xəritələri.
 */
object SSheetFile {

    /**
     * read() does not consult this list; it decides the format from the file content alone.
     */
    val exts = listOf("xlsx", "csv", "tsv", "txt")

    /** Faylı oxu, format avtomatik (.xlsx → zip, yoxsa mətn). Boş fayl → boş siyahı. */
    fun read(f: File): List<Map<String, String>> {
        val bytes = f.readBytes()
        // A ZIP archive starts with "PK", so any file with that prefix goes to xlsx(), whatever
        // its extension; everything else is decoded as text.
        val grid = if (bytes.size > 4 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte())
            xlsx(f) else csv(decode(bytes))
        return objects(grid)
    }

    /** UTF-8, alınmırsa Windows-1251; əvvəldəki BOM atılır. */
    private fun decode(b: ByteArray): String {
        // The REPORT action makes an invalid UTF-8 sequence throw, which triggers the Windows-1251
        // fallback; that fallback cannot fail.
        val s = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b)).toString()
        }.getOrElse { String(b, Charset.forName("windows-1251")) }
        return s.removePrefix("\uFEFF")
    }

    /** [başlıq, r1…] → ad→dəyər xəritələri (boş sətirlər atılır, dublikat başlıq suffikslənir). */
    fun objects(grid: List<List<String>>): List<Map<String, String>> {
        // A row counts as empty when every field is blank, so the extra empty row that csv()
        // leaves after a final newline is dropped here.
        val rows = grid.filter { r -> r.any { it.isNotBlank() } }
        val head = rows.firstOrNull() ?: return emptyList()
        val seen = mutableMapOf<String, Int>() // dublikat başlıq → "_N"; boş ad → "__EMPTY_<index>"
        val headers = head.mapIndexed { i, h ->
            val raw = h.trim().ifEmpty { if (i == 0) "__EMPTY" else "__EMPTY_$i" }
            val n = seen[raw]
            // For headers "A","A","A" the map holds A→1, then A→2, giving "A", "A_1", "A_2".
            if (n == null) { seen[raw] = 1; raw } else { seen[raw] = n + 1; "${raw}_$n" }
        }
        // Rows shorter than the header get "" for the missing columns, and fields beyond the last
        // header are ignored.
        return rows.drop(1).map { r -> headers.mapIndexed { i, h -> h to (r.getOrNull(i).orEmpty()) }.toMap() }
    }

    // ---------- CSV ----------

    /** RFC4180-yaxın parser (qoşa dırnaq, dırnaq daxilində yeni sətir). Ayırıcı
     *  birinci sətirdə ən çox görünən işarədən (;/TAB/,) avtomatik seçilir. */
    fun csv(text: String): List<List<String>> {
        // Only the first line is counted, and the first of ';', TAB, ',' with the highest count
        // wins. For "a;b,c,d" the comma wins 2 to 1.
        val sep = listOf(';', '\t', ',')
            .maxByOrNull { text.lineSequence().firstOrNull()?.count { c -> c == it } ?: 0 } ?: ','
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        var field = StringBuilder()
        var quoted = false
        var i = 0
        // The appended newline flushes the last field and row even when the text has no trailing
        // line break.
        val s = text + "\n"
        while (i < s.length) {
            val c = s[i]
            when {
                quoted -> when {
                    // Inside quotes, a doubled quote becomes one literal quote, and the index
                    // skips the second one.
                    c == '"' && i + 1 < s.length && s[i + 1] == '"' -> { field.append('"'); i++ }
                    c == '"' -> quoted = false
                    else -> field.append(c)
                }
                // A quote opens a quoted section only at the start of a field; anywhere else it is
                // kept as an ordinary character.
                c == '"' && field.isEmpty() -> quoted = true
                c == sep -> { row.add(field.toString()); field = StringBuilder() }
                c == '\n' -> { row.add(field.toString()); field = StringBuilder(); rows.add(row); row = mutableListOf() }
                // Carriage returns are dropped only outside quotes, so CRLF line ends work, while
                // a CR inside a quoted field is kept.
                c == '\r' -> Unit
                else -> field.append(c)
            }
            i++
        }
        return rows
    }

    // ---------- XLSX ----------

    /** XML parse (DOCTYPE qadağan — XXE-yə qarşı). */
    private fun xml(bytes: ByteArray): Document {
        val f = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // The call is wrapped in runCatching, so a parser that does not know this feature
            // still parses, just without the restriction.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }
        return f.newDocumentBuilder().parse(ByteArrayInputStream(bytes))
    }

    /**
     * Looks only at direct children and matches on local name, so namespace prefixes do not
     * matter.
     */
    private fun kids(node: Node, name: String): List<Element> {
        val out = mutableListOf<Element>()
        val nl = node.childNodes
        for (i in 0 until nl.length) {
            val n = nl.item(i)
            if (n is Element && (n.localName ?: n.nodeName) == name) out.add(n)
        }
        return out
    }

    /**
     * Searches the whole document in any namespace, unlike kids().
     */
    private fun all(d: Document, name: String): List<Element> {
        val nl = d.getElementsByTagNameNS("*", name)
        return (0 until nl.length).map { nl.item(it) as Element }
    }

    private fun attr(e: Element, local: String): String? {
        val a = e.attributes
        for (i in 0 until a.length) {
            val n = a.item(i)
            // Matching on the part after the colon lets "id" find the relationship attribute
            // "r:id".
            if ((n.localName ?: n.nodeName.substringAfter(':')) == local) return n.nodeValue
        }
        return null
    }

    /** Zip içindən ilk vərəqin sətir/xana gridi: sharedStrings (rich-text <t>-lər birləşir),
     *  xanalar sütun ünvanına görə yerləşdirilir. */
    fun xlsx(f: File): List<List<String>> = ZipFile(f).use { z ->
        fun entry(n: String): ByteArray? = z.getEntry(n)?.let { z.getInputStream(it).use { s -> s.readBytes() } }

        val shared = entry("xl/sharedStrings.xml")?.let { xml(it) }?.let { d ->
            all(d, "si").map { si ->
                val sb = StringBuilder()
                fun walk(n: Node) {
                    val ln = n.localName ?: n.nodeName
                    when {
                        // Phonetic runs are skipped, so their reading text is not merged into the
                        // cell value.
                        ln == "rPh" -> Unit
                        ln == "t" -> sb.append(n.textContent)
                        else -> { val c = n.childNodes; for (i in 0 until c.length) walk(c.item(i)) }
                    }
                }
                walk(si)
                sb.toString()
            }
        } ?: emptyList()

        // Ilk vərəqi workbook.xml-dən r:id ilə resolv et; tapılmasa sheet1, o da yoxdursa ilk worksheet
        var path = "xl/worksheets/sheet1.xml"
        val wb = entry("xl/workbook.xml"); val rels = entry("xl/_rels/workbook.xml.rels")
        if (wb != null && rels != null) {
            val rid = all(xml(wb), "sheet").firstOrNull()?.let { attr(it, "id") }
            val target = all(xml(rels), "Relationship").firstOrNull { it.getAttribute("Id") == rid }?.getAttribute("Target")
            if (!target.isNullOrBlank()) {
                // A target starting with "/" is relative to the ZIP root; any other target is
                // resolved under "xl/".
                val t = if (target.startsWith("/")) target.drop(1) else "xl/$target"
                if (z.getEntry(t) != null) path = t
            }
        }
        // The last fallback takes the first worksheet entry in ZIP order, which need not be
        // sheet1.
        val sheet = entry(path) ?: z.entries().toList()
            .firstOrNull { it.name.startsWith("xl/worksheets/sheet") }
            ?.let { entry(it.name) } ?: return emptyList()

        val rows = sortedMapOf<Int, MutableMap<Int, String>>()
        var rIdx = 0
        for (r in all(xml(sheet), "row")) {
            // When a row has no "r" attribute, it is placed right after the previous row.
            rIdx = attr(r, "r")?.toIntOrNull() ?: (rIdx + 1)
            var next = 0
            for (c in kids(r, "c")) {
                // "B7" → 1, "AA3" → 26; ünvan yoxdursa növbəti sütun
                val col = attr(c, "r")?.let { ref ->
                    (ref.takeWhile { it in 'A'..'Z' }.fold(0) { acc, ch -> acc * 26 + (ch - 'A' + 1) } - 1)
                        .takeIf { it >= 0 }
                } ?: next
                val type = attr(c, "t") ?: ""
                val raw = kids(c, "v").firstOrNull()?.textContent
                    ?: kids(c, "is").firstOrNull()?.textContent ?: ""
                val value = when {
                    // A shared-string index that is not a number, or is out of range, falls back
                    // to the raw text.
                    type == "s" -> raw.toIntOrNull()?.let { shared.getOrNull(it) } ?: raw
                    type == "b" -> if (raw == "1") "TRUE" else "FALSE"
                    type.isNotEmpty() && type != "n" -> raw // str/inlineStr/e
                    else -> raw.toDoubleOrNull()?.let { d ->
                        if (d == floor(d) && abs(d) < 1e15) d.toLong().toString()
                        else String.format(Locale.US, "%.10g", d).let {
                            // For example, 0.5 formats as "0.5000000000" and is trimmed to "0.5".
                            // Exponent forms such as "1.000000000e+20" are left unchanged.
                            if (it.contains('.') && !it.contains('e')) it.trimEnd('0').trimEnd('.') else it
                        }
                    } ?: raw
                }
                rows.getOrPut(rIdx) { linkedMapOf() }[col] = value
                // A later cell without an address goes into the column right after this one.
                next = col + 1
            }
        }
        val maxRow = rows.keys.maxOrNull() ?: return emptyList()
        // Missing row numbers become empty lists, which objects() later drops as blank rows.
        return (1..maxRow).map { r ->
            val cells = rows[r].orEmpty()
            // A row with no cells yields -1, which makes an empty list.
            val mc = cells.keys.maxOrNull() ?: -1
            (0..mc).map { cells[it].orEmpty() }
        }
    }
}
