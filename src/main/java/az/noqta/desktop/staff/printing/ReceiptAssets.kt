/*
 * Loads a remote logo off the main thread and turns its pixels gray, and renders text as a QR
 * image, for receipt printing. Both return null instead of throwing when the input is blank or any
 * step fails.
 */
package az.noqta.desktop.staff.printing

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch/render QR + grayscale logo from the web app (pure Java2D). */
object ReceiptAssets {
    suspend fun logo(url: String?): BufferedImage? = withContext(Dispatchers.IO) {
        try {
            if (url.isNullOrBlank()) return@withContext null
            // A value starting with "http" is used as is; anything else is treated as a path and
            // appended to a fixed site origin.
            val full = if (url.startsWith("http")) url else "https://shop.example$url"
            // ImageIO.read returns null when no reader handles the format, so that case also
            // yields null.
            val src = ImageIO.read(URL(full)) ?: return@withContext null
            val out = newImage(src.width, src.height)
            val g = out.second
            // Copying the source onto a new image lets the loop rewrite pixels without touching
            // the decoded source.
            g.drawImage(src, 0, 0, null); g.dispose()
            // grayscale
            val img = out.first
            for (x in 0 until img.width) for (y in 0 until img.height) {
                val c = img.getRGB(x, y)
                // The weights sum to 1000, so l stays within 0..255; pure red (255,0,0) gives
                // 76245/1000 = 76.
                val l = ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000
                // Writes the same value to all three channels and drops any alpha bits.
                img.setRGB(x, y, (l shl 16) or (l shl 8) or l)
            }
            img
        } catch (_: Exception) { null }
    }

    fun qr(text: String?, size: Int = 360): BufferedImage? {
        if (text.isNullOrBlank()) return null
        return try {
            // MARGIN 1 keeps the quiet zone around the code to one module.
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
            val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until size) for (y in 0 until size)
                // Set modules become black (0) and unset ones white.
                img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
            img
        } catch (_: Exception) { null }
    }
}
