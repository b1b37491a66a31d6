package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.i
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr

import com.google.gson.JsonObject

import kotlin.math.roundToInt

/**
 * Shared marketing-section helpers for currency, number and date formatting.
 */
object Mkt {
    /** Currency symbol for money display. */
    var symbol by androidx.compose.runtime.mutableStateOf("₼")
    /** The palette's teal tints and strong teal under the names the marketing chips read them by. */
    val teal50 get() = az.noqta.desktop.ui.kit.NQ.teal50
    val teal100 get() = az.noqta.desktop.ui.kit.NQ.teal100
    val tealStrong get() = az.noqta.desktop.ui.kit.NQ.tealDark
    @JvmName("putSymbol") fun setSymbol(s: String) { symbol = s }
    /**
     * The v == 0.0 check turns -0.0 into 0.0, so a negative zero is not shown with a minus sign.
     */
    fun money(v: Double) = "${az.noqta.desktop.ui.kit.money(if (v == 0.0) 0.0 else v)} $symbol"

    /** "YYYY-MM-DD[..]" → "DD.MM.YYYY"; falls back to the raw string, or "—" when blank. */
    fun dmy(s: String): String {
        val p = s.take(10).split("-")
        return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else s.ifBlank { "—" }
    }

    /** Plain number: integer when whole (no "1.0"), else up to 2 decimals. */
    fun num(v: Double): String =
        if (v == Math.rint(v) && kotlin.math.abs(v) < 1e12) v.toLong().toString()
        else java.lang.String.format(java.util.Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

    /** "YYYY-MM-DD HH:MM:SS" → "DD.MM.YYYY HH:MM"; short strings are returned as is, or "—" when empty. */
    fun dt(s: String): String {
        val v = s
        if (v.length < 10) return v.ifEmpty { "—" }
        // Takes HH:MM from positions 11–15, so "2024-01-05 09:30:00" gives "05.01.2024 09:30";
        // seconds are dropped.
        val t = if (v.length >= 16) " " + v.substring(11, 16) else ""
        return dmy(v.take(10)) + t
    }

    /** Parses a UTC timestamp and shows it via DDate; falls back to the raw string. */
    fun utc(s: String): String =
        if (s.isBlank()) "—"
        else az.noqta.desktop.ui.kit.DDate.parseUtc(s)?.let { az.noqta.desktop.ui.kit.DDate.show(it, true) } ?: s

    /** Multi-language field pick (name_az / name_ru / name_en, ordered by UI lang); empty when none is set. */
    fun pickName(o: JsonObject, base: String = "name"): String {
        // Any language other than ru or en uses the az-first order.
        val order = when (az.noqta.desktop.core.I18n.lang) {
            "ru" -> listOf("ru", "az", "en")
            "en" -> listOf("en", "az", "ru")
            else -> listOf("az", "en", "ru")
        }
        // The first language whose field sn returns non-null wins; nothing found gives "".
        return order.firstNotNullOfOrNull { sn(o, base + "_" + it) } ?: ""
    }

    /** Max uses as typed: blank or unreadable is 0, no limit. */
    fun parseMaxUses(s: String): Int = s.trim().toIntOrNull() ?: 0

    /** Copy text to the system clipboard and toast it. */
    fun copy(s: String) {
        // A clipboard failure is swallowed, and the toast still appears afterwards.
        runCatching { java.awt.Toolkit.getDefaultToolkit().systemClipboard.setContents(java.awt.datatransfer.StringSelection(s), null) }
        az.noqta.desktop.ui.kit.Toast.show(az.noqta.desktop.core.wt("gc_copied"))
    }

    /** Flatten categories into {id, "↳ name" for children} with parents first. */
    fun orderedCats(cats: List<JsonObject>): List<Pair<Int, String>> {
        val ids = cats.map { i(it, "id") }.toSet()
        val out = mutableListOf<Pair<Int, String>>()
        // A category whose parent_id points to an id not in the list is treated as a root, so
        // orphans still show up instead of being dropped.
        cats.filter { i(it, "parent_id") == 0 || i(it, "parent_id") !in ids }.forEach { p ->
            out += i(p, "id") to pickName(p)
            // Children are only looked up one level under each root, so a grandchild (parent is
            // itself a child) never appears in the output.
            cats.filter { i(it, "parent_id") == i(p, "id") }.forEach { c -> out += i(c, "id") to "↳ " + pickName(c) }
        }
        return out
    }

    /** Color-swatch support. */
    /** Parse "#RRGGBB" / "RRGGBB"; [fallback] when unparseable. */
    fun color(hex: String, fallback: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color(0xFF7CCDCB)): androidx.compose.ui.graphics.Color {
        val h = hex.trim().removePrefix("#")
        // Only exactly six digits are accepted, so "#FFF" or "#RRGGBBAA" fall back.
        val v = if (h.length == 6) h.toLongOrNull(16) else null
        // OR-ing in 0xFF000000 forces full alpha, since six hex digits carry only RGB; e.g.
        // "7CCDCB" becomes 0xFF7CCDCB.
        return if (v == null) fallback else androidx.compose.ui.graphics.Color(0xFF000000 or v)
    }

    /** "#RRGGBB" for a color. */
    fun hex(c: androidx.compose.ui.graphics.Color): String =
        "#%02X%02X%02X".format(
            (c.red * 255).roundToInt(),
            (c.green * 255).roundToInt(),
            (c.blue * 255).roundToInt(),
        )

    /** Perceived-luminance test for "is this a light swatch". */
    fun isLight(c: androidx.compose.ui.graphics.Color): Boolean =
        (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue) > 0.6

    /** Save-to-disk flow: OS file chooser → write bytes → toast with the saved filename,
     *  or the error message when writing fails. */
    fun saveBytes(name: String, data: ByteArray) {
        // A cancelled chooser returns null and ends the flow with no toast.
        val f = az.noqta.desktop.ui.kit.saveFileDialog(name) ?: return
        runCatching { f.writeBytes(data) }
            .onSuccess { az.noqta.desktop.ui.kit.Toast.show(tr("desk_saved_file", f.name)) }
            .onFailure { az.noqta.desktop.ui.kit.Toast.show(it.message ?: tr("error_generic")) }
    }

    /** Open a URL in the system default browser; failures are ignored. */
    fun open(url: String) {
        runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) }
    }

    /**
     * Zero and null both show a dash; otherwise signed with one decimal and a comma separator,
     * e.g. 3.25 → "+3,3%" in a dot-decimal locale.
     */
    fun pct(v: Double?): String = if (v == null || v == 0.0) "—"
    else "%+.1f%%".format(v).replace(".", ",")

    fun callTime(at: String): String? {
        // Returns null for any value too short to hold "yyyy-MM-ddTHH:mm" (16 chars) or not
        // starting with "20", so the substring calls below never go out of range.
        if (at.isBlank() || !at.startsWith("20") || at.length < 16) return null
        return "${at.substring(5, 7)}.${at.substring(8, 10)} ${at.substring(11, 16)}"
    }

    fun since(date: String?): Int {
        if (date.isNullOrBlank()) return 0
        // A value not starting with "20" gets "20" prepended to its first 10 chars, so a
        // two-digit-year form like "24-05-01" becomes "2024-05-01"; only the first 10 chars of the
        // result are parsed.
        val iso = if (date.startsWith("20")) date else "20${date.take(10)}"
        // Any parse failure yields 0 minutes instead of throwing, so a malformed date reads as
        // "just now" and is never stale.
        val minutes = runCatching {
            val target = java.time.LocalDate.parse(iso.take(10)).atStartOfDay(java.time.ZoneId.systemDefault())
            java.time.Duration.between(target, java.time.ZonedDateTime.now()).toMinutes()
        }.getOrDefault(0L)
        // Clamps future dates to 0. toInt() truncates, but minute counts stay far below
        // Int.MAX_VALUE for any real date.
        return kotlin.math.max(0, minutes.toInt())
    }

    /** ≥6 saat keçibsə true. */
    fun stale(date: String?): Boolean = date != null && since(date) >= 360

    fun shortTime(at: String): String = when {
        at.isBlank() -> ""
        // Like callTime, this branch needs at least 16 chars, so a shorter "20…" value
        // falls through to the plain form below.
        at.startsWith("20") && at.length >= 16 -> "${at.substring(5, 7)}.${at.substring(8, 10)} ${at.substring(11, 16)}"
        else -> at.replace("T", " ").take(16)
    }

    fun fmtRange(d: java.time.LocalDate): String =
        "${d.year}-${"%02d".format(d.monthValue)}-${"%02d".format(d.dayOfMonth)}"

    /** WhatsApp açılır (wa.me deep link; AZ nömrə → 994…) + mesajı pano. */
    fun whatsapp(phone: String, text: String) {
        val d = digits(phone)
        // A 9-digit number is treated as a local Azerbaijani number and gets the 994 country code,
        // e.g. "50 123 45 67" → "994501234567"; other lengths pass through as digits only.
        val num = if (d.length == 9) "994$d" else d
        // The text is copied before opening so the message is still on the clipboard if the link
        // opens without prefilling it.
        copy(text)
        // The text is URL-encoded as UTF-8 so spaces and non-ASCII letters survive in the query
        // parameter.
        open("https://wa.me/$num?text=${java.net.URLEncoder.encode(text, Charsets.UTF_8)}")
    }

    private fun digits(s: String) = s.filter { it in '0'..'9' }
}
