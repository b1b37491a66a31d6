/*
 * Helpers for drawing text onto a white RGB canvas: newImage creates the canvas and a black,
 * antialiased pen, wrap splits text into lines that fit a pixel width, and dark tests whether a
 * packed RGB pixel is dark.
 */
package az.noqta.desktop.staff.printing

import java.awt.Color
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

internal fun newImage(w: Int, h: Int): Pair<BufferedImage, Graphics2D> {
    // Height is clamped to at least 1, so a zero height still gives a one-pixel-high canvas.
    val img = BufferedImage(w, maxOf(1, h), BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.color = Color.WHITE
    g.fillRect(0, 0, w, maxOf(1, h))
    g.color = Color.BLACK
    return img to g
}

internal fun wrap(text: String, fm: FontMetrics, maxW: Float): List<String> {
    val out = ArrayList<String>()
    var line = ""
    for (word in text.split(" ")) {
        val candidate = if (line.isEmpty()) word else "$line $word"
        // A single word wider than maxW is still placed on an empty line, so that line may
        // overflow; empty text returns no lines.
        if (fm.stringWidth(candidate) <= maxW || line.isEmpty()) {
            line = candidate
        } else {
            out.add(line); line = word
        }
    }
    if (line.isNotEmpty()) out.add(line)
    return out
}

internal fun dark(rgb: Int): Boolean {
    val r = (rgb shr 16) and 0xFF
    val g = (rgb shr 8) and 0xFF
    val b = rgb and 0xFF
    // Weighted brightness on a 0–255 scale; for example, pure red (255,0,0) gives 76, which is
    // below 140, so it counts as dark.
    return (r * 299 + g * 587 + b * 114) / 1000 < 140
}
