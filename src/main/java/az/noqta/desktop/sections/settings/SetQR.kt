package az.noqta.desktop.sections.settings

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Local QR rendering. Text containing characters outside printable ASCII is
 * trimmed and percent-escaped byte-wise (UTF-8) before it is encoded.
 */
object SetQR {
    /**
     * Any encoder failure, such as text too long for a QR code, yields null. A requested size of 0
     * gives the minimum one-pixel-per-module matrix.
     */
    fun matrix(text: String): BitMatrix? = runCatching {
        QRCodeWriter().encode(ascii(text), BarcodeFormat.QR_CODE, 0, 0, mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
        ))
    }.getOrNull()

    fun ascii(text: String): String {
        // Text made only of '!'..'~' passes through untouched, with no trimming. For example, "a
        // b" becomes "a%20b".
        if (text.all { it in '!'..'~' }) return text
        val sb = StringBuilder()
        for (b in text.trim().toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so masking maps them to 0..255 before the range check.
            val code = b.toInt() and 0xFF
            if (code in 0x21..0x7E) sb.append(code.toChar())
            else sb.append('%').append("%02X".format(code))
        }
        return sb.toString()
    }

    /** PNG bytes at [scale] px/module with a 2-module white quiet zone;
     *  null if the text cannot be encoded. */
    fun png(text: String, scale: Int = 24): ByteArray? {
        val m = matrix(text) ?: return null
        val quiet = 2
        // For example, a 25-module matrix at scale 24 gives (25 + 4) * 24 = 696 px per side.
        val size = (m.width + 2 * quiet) * scale
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        // The RGB image has no alpha, so the white background is painted explicitly.
        g.color = Color.WHITE; g.fillRect(0, 0, size, size)
        g.color = Color.BLACK
        for (y in 0 until m.height) for (x in 0 until m.width) {
            if (m.get(x, y)) g.fillRect((x + quiet) * scale, (y + quiet) * scale, scale, scale)
        }
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }
}
