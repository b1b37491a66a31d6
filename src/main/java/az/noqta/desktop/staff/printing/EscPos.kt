/*
 * Turns a BufferedImage into an ESC/POS byte stream. It writes an init command, then the image as
 * GS v 0 raster blocks of up to 128 rows, and ends with a line feed and an optional cut.
 */
package az.noqta.desktop.staff.printing

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * Encode a monochrome 1-bit bitmap to an ESC/POS raster byte stream
 * (GS v 0).
 */
object EscPos {

    fun encode(bmp: BufferedImage, cut: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @ init

        val w = bmp.width
        // Rounds up so that no column is lost, e.g. width 385 gives 49 bytes, and the unused low
        // bits of the last byte stay zero.
        val bytesPerRow = (w + 7) / 8
        // GS v 0 max 128 rows per chunk.
        var y0 = 0
        while (y0 < bmp.height) {
            // Height 300 gives blocks of 128, 128 and 44 rows.
            val h = min(128, bmp.height - y0)
            out.write(
                byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,
                    (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
                    (h and 0xFF).toByte(), (h shr 8).toByte(),
                ),
            )
            for (y in y0 until y0 + h) {
                val row = ByteArray(bytesPerRow)
                for (x in 0 until w) {
                    // Bits are set most significant first, e.g. x=10 sets mask 0x20 in byte 1.
                    if (dark(bmp.getRGB(x, y))) row[x / 8] = (row[x / 8].toInt() or (0x80 shr (x % 8))).toByte()
                }
                out.write(row)
            }
            y0 += h
        }

        out.write(byteArrayOf(0x1B, 0x64, 0x04)) // feed 4 lines
        if (cut) out.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00)) // partial cut
        return out.toByteArray()
    }
}
