package az.noqta.desktop.staff.printing

import java.awt.Font
import java.awt.FontMetrics
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders a label bitmap with plain java.awt.
 *
 * Layout: header and order number on top, the item title (and optional
 * note) below it, and the "i/n" counter and print time on the bottom line.
 */
object LabelRenderer {

    /** Sizes are in millimetres, rendered at 8 dots/mm. */
    fun label(
        wMm: Int,
        hMm: Int,
        info: LabelInfo,
        title: String,
        note: String?,
        index: Int,
        total: Int,
    ): BufferedImage {
        // At 8 dots/mm, a 58×40 mm label is a 464×320 dot image.
        val w = wMm * 8
        val h = hMm * 8
        val (img, g) = newImage(w, h)

        val pad = 10f
        val small = Fonts.regular.deriveFont(h / 11f)
        val head = Fonts.bold.deriveFont(h / 10f)

        // Top band: header + order number.
        g.font = small
        val idText = info.orderId?.let { "#$it" } ?: ""
        // The order number is measured first so the header can be ellipsized into the space left
        // beside it.
        val idW = g.fontMetrics.stringWidth(idText)
        g.font = head
        g.drawString(ellipsize(info.header, g.fontMetrics, w - 2 * pad - idW), pad, pad + head.size2D)
        g.font = small
        if (idText.isNotEmpty()) g.drawString(idText, w - pad - idW, pad + head.size2D)

        // Shrink the title font until it wraps to at most two lines, but not below h/10.
        var size = h / 5.5f
        var lines: List<String>
        var big: Font
        while (true) {
            big = Fonts.bold.deriveFont(size)
            g.font = big
            lines = wrap(title, g.fontMetrics, w - 2 * pad)
            // The size is checked before it shrinks, so the loop stops once it has gone below
            // h/10. With h = 320 it tries about 58.2, 51.2, 45.1 and so on.
            if (lines.size <= 2 || size < h / 10f) break
            size *= 0.88f
        }

        var y = pad + head.size2D * 1.4f
        g.font = big
        // At the smallest size the title can still wrap past two lines, so up to three lines are
        // drawn.
        lines.take(3).forEach { l ->
            y += big.size2D * 1.12f
            g.drawString(l, pad, y)
        }

        if (!note.isNullOrBlank()) {
            g.font = small
            wrap(note, g.fontMetrics, w - 2 * pad).take(2).forEach { l ->
                y += small.size2D * 1.2f
                // Keep the note clear of the bottom line.
                if (y < h - small.size2D * 1.6f) g.drawString(l, pad, y)
            }
        }

        // Bottom line: counter left, time right.
        val foot = if (total > 1) "$index/$total" else ""
        // The time is taken at render time, so two labels drawn in the same print may show
        // different minutes.
        val time = SimpleDateFormat("dd.MM HH:mm", Locale.US).format(Date())
        g.font = head
        g.drawString(foot, pad, h - pad)
        g.font = small
        g.drawString(time, w - pad - g.fontMetrics.stringWidth(time), h - pad)

        g.dispose()
        return img
    }

    fun test(wMm: Int, hMm: Int, name: String) = label(
        wMm, hMm,
        LabelInfo(header = name, orderId = "123"),
        title = "Test · Тест · Sınaq əğş",
        note = "${wMm}×${hMm} mm",
        index = 1, total = 1,
    )

    /** Cuts [text] and appends "…" until it fits within [maxW]. */
    private fun ellipsize(text: String, fm: FontMetrics, maxW: Float): String {
        // If not even "…" fits, the loop empties the text and returns "…" alone, which still
        // overflows.
        if (fm.stringWidth(text) <= maxW) return text
        var t = text
        while (t.isNotEmpty() && fm.stringWidth("$t…") > maxW) t = t.dropLast(1)
        return "$t…"
    }
}
