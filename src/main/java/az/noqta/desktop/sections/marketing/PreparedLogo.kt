package az.noqta.desktop.sections.marketing

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import kotlin.math.abs

/**
 * Logo preparation:
 *  - [from] strips a flat background plate around the mark (a flood-fill from the
 *    border clears pixels matching the top-left colour, then the result is cropped
 *    to the mark's bounding box with a small pad).
 *  - [whitened] turns the mark into a white silhouette.
 *
 * [ratio] is the width / height of the prepared bitmap.
 */
class PreparedLogo(val bitmap: ImageBitmap, val ratio: Float) {

    /** Returns the mark as a white silhouette. If the source has opaque dark pixels
     *  (luma < 0.6), light pixels fade out: alpha is kept fully up to luma 0.82 and
     *  drops to zero by luma 0.92. Otherwise each pixel's alpha is kept as is. */
    fun whitened(): PreparedLogo {
        val src = bitmap.toAwtImage()
        val w = src.width
        val h = src.height
        val px = IntArray(w * h).also { src.getRGB(0, 0, w, h, it, 0, w) }
        fun lum(p: Int) = (0.299 * ((p shr 16) and 0xFF) + 0.587 * ((p shr 8) and 0xFF) + 0.114 * (p and 0xFF)) / 255
        // Only opaque pixels (alpha above 127) decide whether the dark-mark rule applies, so faint
        // edge pixels cannot trigger it.
        val dark = px.any { (it ushr 24) > 127 && lum(it) < 0.6 }
        for (i in px.indices) {
            val p = px[i]; var a = p ushr 24
            // The factor is (0.92 - luma) / 0.1, clamped to 0..1: luma 0.82 keeps full alpha, 0.87
            // keeps half, 0.92 and above give zero.
            if (dark && a > 0) a = Math.round(a * ((0.92 - lum(p)) / 0.1).coerceIn(0.0, 1.0)).toInt()
            px[i] = (a shl 24) or 0xFFFFFF
        }
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, px, 0, w) }
        return PreparedLogo(out.toComposeImageBitmap(), ratio)
    }

    companion object {
        fun from(src: ImageBitmap): PreparedLogo = from(src.toAwtImage())

        fun from(src: BufferedImage): PreparedLogo {
            val w = src.width
            val h = src.height
            val px = IntArray(w * h).also { src.getRGB(0, 0, w, h, it, 0, w) }

            val c0 = px[0]
            // The fill only runs when the top-left pixel is nearly opaque (alpha above 200); an
            // already transparent source goes straight to cropping.
            if ((c0 ushr 24) > 200) {
                val r0 = (c0 shr 16) and 0xFF; val g0 = (c0 shr 8) and 0xFF; val b0 = c0 and 0xFF
                val seen = BooleanArray(w * h)
                // The stack grows by doubling in push, so the starting size only avoids early
                // copies; every border pixel is pushed up front.
                var stack = IntArray(maxOf(1024, 2 * (w + h))); var sp = 0
                fun push(k: Int) {
                    if (sp == stack.size) stack = stack.copyOf(stack.size * 2)
                    stack[sp++] = k
                }
                for (x in 0 until w) { push(x); push((h - 1) * w + x) }
                for (y in 0 until h) { push(y * w); push(y * w + w - 1) }
                while (sp > 0) {
                    val k = stack[--sp]
                    // Pixels can be pushed several times before being visited; this check makes
                    // each one processed once.
                    if (seen[k]) continue
                    seen[k] = true
                    val p = px[k]
                    // A pixel stops the fill if it is visibly opaque (alpha above 16) and any
                    // channel differs from the corner colour by more than 24; near-transparent
                    // pixels always count as background.
                    if (p ushr 24 > 16 && (abs(((p shr 16) and 0xFF) - r0) > 24 ||
                            abs(((p shr 8) and 0xFF) - g0) > 24 || abs((p and 0xFF) - b0) > 24)
                    ) continue
                    px[k] = p and 0xFFFFFF // background pixel: keep RGB, drop alpha
                    val kx = k % w
                    if (kx > 0) push(k - 1)
                    if (kx < w - 1) push(k + 1)
                    if (k >= w) push(k - w)
                    if (k < w * (h - 1)) push(k + w)
                }
            }

            // Alpha below 16 counts as empty for cropping, matching the fill's threshold, so faint
            // fringes are trimmed.
            fun isTransparent(i: Int) = (px[i] ushr 24) < 16
            var top = 0; var bottom = h - 1; var left = 0; var right = w - 1
            while (top < h && (0 until w).all { isTransparent(top * w + it) }) top++
            while (bottom > top && (0 until w).all { isTransparent(bottom * w + it) }) bottom--
            while (left < w && (top..bottom).all { isTransparent(it * w + left) }) left++
            while (right > left && (top..bottom).all { isTransparent(it * w + right) }) right--

            val tw = right - left + 1
            val th = bottom - top + 1
            // When no row has content, top reaches h; that case and marks smaller than 4 px fall
            // back to the full uncropped image.
            if (top < h && tw >= 4 && th >= 4) {
                // Pad is 4% of the longer side, e.g. a 200x100 mark gets 8 px on each edge, giving
                // 216x116.
                val pad = Math.round(maxOf(tw, th) * 0.04f)
                val out = BufferedImage(tw + pad * 2, th + pad * 2, BufferedImage.TYPE_INT_ARGB)
                out.setRGB(pad, pad, tw, th, px, top * w + left, w)
                return PreparedLogo(out.toComposeImageBitmap(), out.width.toFloat() / out.height)
            }
            val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, px, 0, w) }
            return PreparedLogo(out.toComposeImageBitmap(), w.toFloat() / h)
        }
    }
}
