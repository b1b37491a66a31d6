/*
 * Converts a bitmap into one TSPL job held in a byte array. The array holds text setup commands,
 * then a raw 1-bit BITMAP block with one packed row per pixel row, then a print command.
 */
package az.noqta.desktop.staff.printing

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

object Tspl {
    fun encode(bmp: BufferedImage, wMm: Int, hMm: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val w = bmp.width
        // Rows are padded to whole bytes, so width 10 gives 2 bytes and the 6 spare bits stay 1,
        // which is white.
        val bytesPerRow = (w + 7) / 8
        val header = "SIZE $wMm mm,$hMm mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1\r\nCLS\r\n" +
            "BITMAP 0,0,$bytesPerRow,${bmp.height},0,"
        out.write(header.toByteArray(Charsets.UTF_8))
        for (y in 0 until bmp.height) {
            val row = ByteArray(bytesPerRow) { 0xFF.toByte() } // white = 1
            for (x in 0 until w) {
                if (dark(bmp.getRGB(x, y))) {
                    // Clears the bit for pixel x, most significant bit first; x = 10 falls in byte
                    // 1 with mask 0x20.
                    row[x / 8] = (row[x / 8].toInt() and (0x80 shr (x % 8)).inv()).toByte()
                }
            }
            out.write(row)
        }
        // The CRLF closes the binary block before the PRINT command.
        out.write("\r\nPRINT 1,1\r\n".toByteArray(Charsets.UTF_8))
        return out.toByteArray()
    }
}
