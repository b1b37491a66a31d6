/*
 * Builds the storefront's QR code from its subdomain URL, shows it in settings and saves it as
 * SVG, PNG or PDF. StorefrontQr gets a BitMatrix from SetQR and renders it three ways, each adding
 * a two-module white border. StorefrontQrBlock previews the code by encoding a PNG and decoding it
 * back for Compose. Every save button goes through saveQr, which asks for a file first and only
 * then calls the byte producer, so encoding happens on each click. A null from a producer shows a
 * generic error toast instead of writing anything.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Image as ImageIcon
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.saveFileDialog

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File

import javax.imageio.ImageIO

import com.google.zxing.common.BitMatrix

fun saveQr(defaultName: String, title: String, ext: String, bytes: () -> ByteArray?) {
    // A cancelled dialog returns here without a toast or any encoding.
    val f0 = saveFileDialog(defaultName, title) ?: return
    // Append the extension unless the chosen name already ends with it
    val f = if (f0.name.lowercase().endsWith(".$ext")) f0 else File(f0.parentFile, f0.name + ".$ext")
    // The bytes are produced only after a target file is known. Null means the code could not be
    // built or encoded.
    val data = bytes()
    if (data == null) {
        Toast.show(tr("error_generic"))
        return
    }
    // On a write failure the toast shows the exception message, or the generic error if the
    // message is null.
    runCatching { f.writeBytes(data) }
        .onSuccess { Toast.show(tr("desk_saved_file", f.name)) }
        .onFailure { t -> Toast.show(t.message ?: tr("error_generic")) }
}

@Composable
internal fun StorefrontQrBlock(sub: String) {
    val url = "https://$sub.noqta.az/"
    // Keyed on url, so the chain reruns only when sub changes. A null at any step leaves qr null,
    // and the placeholder icon is drawn instead.
    val qr = remember(url) {
        val m = StorefrontQr.matrix(url)
        val bi = m?.let { StorefrontQr.image(it, 504) }
        bi?.let { pngBytes(it) }?.let { decodeImage(it) }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .width(184.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (qr != null) {
                // The 504 px bitmap is scaled to 168 dp with FilterQuality.None, so module edges
                // stay hard instead of being smoothed.
                Image(
                    qr,
                    null,
                    Modifier.width(168.dp),
                    contentScale = ContentScale.FillWidth,
                    filterQuality = FilterQuality.None,
                )
            } else {
                Icon(Icons.Outlined.QrCode2, null, Modifier.size(40.dp), Color(0xFF9CA3AF))
            }
        }
        Column(
            Modifier.widthIn(max = 460.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(wt("subdomain_qr_heading"), style = inter(15.sp, FontWeight.SemiBold, NQ.black))
            SelectionContainer {
                // The shown address has no trailing slash, while the encoded url ends in one.
                Text("https://$sub.noqta.az", style = inter(13.5.sp, FontWeight.Medium, NQ.tealDark))
            }
            SetHint(wt("subdomain_qr_hint"))
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DButton(wt("subdomain_qr_svg"), Icons.Outlined.FileDownload, BtnKind.Primary) {
                    saveQr("$sub-qr.svg", wt("subdomain_qr_svg"), "svg") { StorefrontQr.svgFile(url) }
                }
                DButton(wt("subdomain_qr_png"), Icons.Outlined.ImageIcon) {
                    saveQr("$sub-qr.png", wt("subdomain_qr_png"), "png") { StorefrontQr.pngFile(url) }
                }
                DButton(wt("subdomain_qr_pdf"), Icons.Outlined.PictureAsPdf) {
                    saveQr("$sub-qr.pdf", wt("subdomain_qr_pdf"), "pdf") { StorefrontQr.pdf(url) }
                }
            }
        }
    }
}

/**
 * Any Throwable from ImageIO becomes null, so callers handle an encoding failure the same way as a
 * missing matrix.
 */
private fun pngBytes(img: BufferedImage): ByteArray? = try {
    val bos = ByteArrayOutputStream()
    ImageIO.write(img, "png", bos)
    bos.toByteArray()
} catch (t: Throwable) {
    null
}

@Composable
fun SetQRSavePdfButton(text: String, filename: String, modifier: Modifier = Modifier) {
    // The lambda is remembered per text and filename, so DButton gets the same instance across
    // recompositions. The wt label is read at click time.
    val onClick = remember(text, filename) {
        {
            saveQr(filename, wt("subdomain_qr_pdf"), "pdf") { StorefrontQr.pdf(text) }
        }
    }
    DButton(wt("subdomain_qr_pdf"), Icons.Outlined.FileDownload, modifier = modifier, onClick = onClick)
}

/** The storefront's QR code: the module matrix and the files it is saved as (PNG, SVG, PDF). */
object StorefrontQr {
    /** Modules of white border round the code in every file. */
    private const val QUIET = 2

    /**
     * A null result is passed on unchanged by every renderer below.
     */
    fun matrix(text: String): BitMatrix? = SetQR.matrix(text)

    /** The code drawn on a white square of [px] pixels, border included. */
    fun image(m: BitMatrix, px: Int): BufferedImage {
        // n counts modules across, border included. For example, a 25-module matrix gives n = 29.
        val n = m.width + 2 * QUIET
        val img = BufferedImage(px, px, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, px, px)
        g.color = java.awt.Color.BLACK
        for (y in 0 until m.height) for (x in 0 until m.width) {
            if (!m[x, y]) continue
            val x0 = (x + QUIET) * px / n
            val y0 = (y + QUIET) * px / n
            // Each edge is computed by integer division of a shared boundary, so neighbouring
            // squares meet without gaps or overlaps when px is not a multiple of n. With px = 504
            // and n = 29, module 0 spans 34..52 (18 px) and module 1 spans 52..69 (17 px).
            g.fillRect(x0, y0, (x + QUIET + 1) * px / n - x0, (y + QUIET + 1) * px / n - y0)
        }
        g.dispose()
        return img
    }

    fun pngFile(text: String, px: Int = 1024): ByteArray? = matrix(text)?.let { pngBytes(image(it, px)) }

    /** One square per dark module, in module units. */
    fun svgFile(text: String): ByteArray? {
        val m = matrix(text) ?: return null
        val n = m.width + 2 * QUIET
        val path = StringBuilder()
        for (y in 0 until m.height) for (x in 0 until m.width) {
            // Each dark module is a closed 1×1 subpath in one path. Together with the viewBox of n
            // units, this keeps the border in module units at any scale.
            if (m[x, y]) path.append("M${x + QUIET} ${y + QUIET}h1v1h-1z")
        }
        return ("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $n $n\" width=\"1024\" height=\"1024\" shape-rendering=\"crispEdges\">" +
            "<rect width=\"$n\" height=\"$n\" fill=\"#fff\"/><path d=\"$path\" fill=\"#000\"/></svg>").toByteArray()
    }

    /** A one-page A4 PDF with the code drawn as filled squares, 400 pt wide, in the page's middle. */
    fun pdf(text: String): ByteArray? {
        val m = matrix(text) ?: return null
        val n = m.width + 2 * QUIET
        val side = 400.0
        // PDF space has its origin at the bottom left of an A4 page of 595×842 pt. This puts the
        // square at left 97.5 and top 621. With n = 29, cell ≈ 13.793.
        val cell = side / n
        val left = (595 - side) / 2
        val top = (842 + side) / 2
        // The fill colour is set to black once. Every rectangle is queued, and the single f added
        // after the loop fills them all.
        val draw = StringBuilder("0 g\n")
        for (y in 0 until m.height) for (x in 0 until m.width) {
            if (!m[x, y]) continue
            val px = left + (x + QUIET) * cell
            // The re operator takes the lower-left corner, hence y + 1 when counting down from
            // top.
            val py = top - (y + QUIET + 1) * cell
            // Locale.ROOT forces a dot as the decimal separator, which PDF numbers require.
            draw.append("%.3f %.3f %.3f %.3f re\n".format(java.util.Locale.ROOT, px, py, cell, cell))
        }
        draw.append("f\n")
        // Objects are numbered 1 to 4 by list position. The "2 0 R" and "4 0 R" references depend
        // on this order.
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << >> >>",
            "<< /Length ${draw.length} >>\nstream\n$draw\nendstream",
        )
        val out = StringBuilder("%PDF-1.4\n")
        // String positions serve as byte offsets because the whole output is encoded as US-ASCII.
        val offsets = objects.mapIndexed { i, body ->
            val at = out.length
            out.append("${i + 1} 0 obj\n$body\nendobj\n")
            at
        }
        val xref = out.length
        // Entry 0 is the required free entry, so Size is the object count plus one.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: a ten-digit offset, the generation number, n, then a
        // space and newline.
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        // startxref points back at the byte where the xref table begins.
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }
}
