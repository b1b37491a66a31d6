/*
 * Describes one table cell: display text plus an optional number, styling and richer content such
 * as a bar, sparkline, badges, heat background or click action. The companion factories fill the
 * fields for each kind, and exportText flattens whichever kind is set into plain text.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.ui.graphics.Color
import az.noqta.desktop.ui.kit.moneyAzn

/** A cell. `text` is the display value. `num` is a numeric cell's value. */
class SCell internal constructor(
    val text: String,
    val num: Double? = null,
    val color: Color? = null,
    val bold: Boolean = false,
    val sub: String? = null,
    val bar: Double? = null,
    val spark: List<Double>? = null,
    val badges: List<SBadge>? = null,
    val heat: Color? = null,
    val action: (() -> Unit)? = null,
) {
    /** Plain text for export. */
    val exportText: String
        get() = when {
            // Checks run in order, so an action cell exports empty even though it has a title.
            action != null -> ""
            spark != null -> spark.joinToString(" ") { sNum(it) }
            badges != null -> badges.joinToString(" / ") { it.text }
            // Text with a sub line exports as, for example, "12 (3%)".
            !sub.isNullOrBlank() -> "$text ($sub)"
            // The dash that t() puts in place of empty input exports as empty.
            text == "—" -> ""
            else -> text
        }

    companion object {
        /**
         * The sub line takes the first non-null of sub, secondary and note.
         */
        fun t(s: String, color: Color? = null, bold: Boolean = false, sub: String? = null, secondary: String? = null, note: String? = null) =
            SCell(s.ifEmpty { "—" }, color = color, bold = bold, sub = sub ?: secondary ?: note)

        fun n(v: Double, s: String, color: Color? = null, bold: Boolean = false, tone: Color? = null) =
            SCell(s, num = v, color = color ?: tone, bold = bold)
        fun n(v: Int, s: String, color: Color? = null, bold: Boolean = false) = n(v.toDouble(), s, color, bold)

        /**
         * color wins over c, and the cell is bold if either bold or strong is set.
         */
        fun money(v: Double, color: Color? = null, bold: Boolean = false, c: Color? = null, strong: Boolean = false) =
            n(v, moneyAzn(v), color ?: c, bold || strong)

        fun int(v: Int) = n(v.toDouble(), v.toString())
        fun bar(v: Double) = SCell("", num = v, bar = v)
        fun spark(w: List<Double>) = SCell("", spark = w)
        fun badge(s: String, bg: Color, fg: Color) = SCell(s, badges = listOf(SBadge(s, bg, fg)))
        fun badges(b: List<SBadge>, key: String) = SCell(key, badges = b)
        /**
         * A null background becomes Transparent, so heat is always non-null here.
         */
        fun heat(s: String, bg: Color?) = SCell(s, heat = bg ?: Color.Transparent)
        fun action(title: String, onClick: () -> Unit) = SCell(title, action = onClick)

        /** A cell carrying both display text and a number. */
        fun tn(s: String, v: Double, color: Color? = null) = SCell(s, num = v, color = color)
    }
}
