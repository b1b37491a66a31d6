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
        if (v == kotlin.math.rint(v) && kotlin.math.abs(v) < 1e12) v.toLong().toString()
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
}
