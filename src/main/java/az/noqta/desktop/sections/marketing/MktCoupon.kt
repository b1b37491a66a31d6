/*
 * Draws a 1080-pixel square coupon on a Skia raster surface and returns it as PNG bytes, or null
 * if any step throws. The render method paints in a fixed order, and later paints cover earlier
 * ones: the gradient background and circle, the venue and offer text, an orange box with the code
 * drawn over it, the terms, then a white card holding the QR modules of the link, and finally the
 * site line. Each text call measures its line and shrinks it before drawing it centred.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.core.wt
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Point
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface
import org.jetbrains.skia.TextLine
import org.jetbrains.skia.Typeface

/**
 * Renders a shareable coupon graphic locally: venue, big offer, code, terms
 * and a QR code of the coupon link, returned as PNG bytes (null on failure).
 */
object MktCoupon {
    /**
     * Any failure yields null instead of a typeface, including a missing resource, where the !!
     * throws.
     */
    private fun typeface(file: String): Typeface? = runCatching {
        val b = MktCoupon::class.java.getResourceAsStream("/fonts/$file")!!.readBytes()
        FontMgr.default.makeFromData(Data.makeFromBytes(b))
    }.getOrNull()

    fun render(
        venue: String,
        big: String,
        code: String,
        terms: String,
        link: String,
        site: String,
    ): ByteArray? = runCatching {
        val size = 1080
        val surf = Surface.makeRasterN32Premul(size, size)
        val c = surf.canvas
        val bold = typeface("inter_bold.ttf")
        val semi = typeface("inter_semibold.ttf")
        val medium = typeface("inter_medium.ttf")
        val regular = typeface("inter_regular.ttf")

        // Centered text, shrunk in 2px steps (down to 12px) until it fits the width
        fun text(t: String, y: Float, tf: Typeface?, sizePx: Float, color: Int = 0xFFFFFFFF.toInt()) {
            var f = sizePx
            var tl = TextLine.make(t, Font(tf, f))
            // Width limit is 1040 px. A 190 px offer that measures 1200 wide shrinks 2 px at a
            // time until it fits or reaches 12 px. Text still too wide at 12 px is drawn anyway.
            while (tl.width > size - 40 && f > 12f) {
                f -= 2f; tl = TextLine.make(t, Font(tf, f))
            }
            // If the text never fitted, x is negative and both ends run past the edges.
            val x = (size - tl.width) / 2f
            val p = Paint().apply { isAntiAlias = true }
            p.color = color
            c.drawTextLine(tl, x, y, p)
        }

        // diagonal gradient background with a soft light circle
        val bg = Paint().apply {
            shader = Shader.makeLinearGradient(Point(0f, 0f), Point(size.toFloat(), size.toFloat()),
                org.jetbrains.skia.Gradient(org.jetbrains.skia.Gradient.Colors(arrayOf(org.jetbrains.skia.Color4f(0xFF0B4C41.toInt()), org.jetbrains.skia.Color4f(0xFF14806E.toInt())), null, org.jetbrains.skia.FilterTileMode.CLAMP)))
        }
        c.drawRect(Rect.makeWH(size.toFloat(), size.toFloat()), bg)
        val circle = Paint().apply { color = 0x14FFFFFF }
        c.drawCircle(940f, 140f, 260f, circle)

        // venue + offer text
        text(venue, 130f, semi, 44f)
        text(big, 360f, bold, 190f)
        text(wt("pc_coupon_with_code"), 450f, medium, 40f)

        // code box
        val boxW = 600f; val boxH = 120f; val bx = (size - boxW) / 2f; val by = 485f
        val box = Paint().apply { color = 0xFFEA580C.toInt() }
        c.drawRRect(RRect.makeXYWH(bx, by, boxW, boxH, 24f), box)
        // Baseline 570 lies inside the box, which spans 485 to 605.
        text(code, 570f, bold, 72f)

        text(terms, 660f, regular, 30f, 0xE6FFFFFF.toInt())

        // QR card
        val card = Paint().apply { color = 0xFFFFFFFF.toInt() }
        val cardSize = 300f; val cardX = (size - cardSize) / 2f; val cardY = 700f
        c.drawRRect(RRect.makeXYWH(cardX, cardY, cardSize, cardSize, 20f), card)

        // Encoder.encode throws when the link is too long for a QR code, so render returns null.
        // The matrix has no quiet zone; the 15 px card margin around the 270 px code stands in for
        // it.
        val qr = Encoder.encode(link, ErrorCorrectionLevel.M).matrix
        val modules = qr.width
        val qSize = 270f
        // A 25-module matrix gives cells of 10.8 px.
        val cell = qSize / modules
        val dark = Paint().apply { color = 0xFF000000.toInt() }
        val qStart = cardX + (cardSize - qSize) / 2f
        val qTop = cardY + (cardSize - qSize) / 2f
        for (y in 0 until qr.height) for (x in 0 until qr.width) {
            if (qr[x, y].toInt() == 1) {
                // Each cell overlaps its neighbour by half a pixel, so fractional positions leave
                // no seams.
                c.drawRect(Rect.makeXYWH(qStart + x * cell, qTop + y * cell, cell + 0.5f, cell + 0.5f), dark)
            }
        }

        // Baseline 1050 lies below the card's bottom edge at 1000.
        text(site, 1050f, medium, 30f)

        // A null from encodeToData passes through as a null result.
        surf.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)?.bytes
    }.getOrNull()
}
