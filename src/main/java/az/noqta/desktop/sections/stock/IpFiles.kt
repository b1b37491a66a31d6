package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.core.UploadFile
import az.noqta.desktop.ui.kit.RemoteImages
import java.io.File
import kotlin.math.min
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Turns picked files into invoice pages: only the accepted extensions, PDFs up
 * to 15 MB kept as they are, photos re-encoded to JPEG at most 2000 px.
 */
object IpFiles {
    const val MAX_PAGES = 6

    /** Accepted file extensions. */
    val exts = listOf("jpg", "jpeg", "png", "pdf")

    private const val MAX_PDF = 15 * 1024 * 1024

    fun prepare(f: File): Result<IpPage> = runCatching {
        val ext = f.extension.lowercase()
        // The check works on the lowercased extension, so "JPG" and "Pdf" pass.
        check(ext in exts) { wt("ip_bad_format") }
        if (ext == "pdf") {
            // The PDF size is checked before its bytes are read; 15 × 1024 × 1024 is 15,728,640
            // bytes.
            if (f.length() > MAX_PDF) error(wt("ip_too_big"))
            IpPage(f.name, "application/pdf", f.readBytes(), null)
        } else {
            val bmp = runCatching { Image.makeFromEncoded(f.readBytes()) }.getOrNull()
                ?: error(tr("inv_bad_photo"))
            // Scale down so the longer side is at most 2000 px.
            val k = min(1f, 2000f / maxOf(bmp.width, bmp.height, 1))
            // Rounding can give zero for a very thin image, so each side is held at least 1 px;
            // the surface needs a positive size. A 5000×1000 photo with k = 0.4 becomes 2000×400.
            val w = maxOf(1, Math.round(bmp.width * k))
            val h = maxOf(1, Math.round(bmp.height * k))
            val scaled = Surface.makeRasterN32Premul(w, h).also {
                // JPEG has no alpha, so transparent areas of a PNG are painted over a white
                // background.
                it.canvas.clear(0xFFFFFFFF.toInt())
                it.canvas.drawImageRect(
                    bmp,
                    Rect.makeWH(bmp.width.toFloat(), bmp.height.toFloat()),
                    Rect.makeWH(w.toFloat(), h.toFloat()),
                    SamplingMode.LINEAR,
                    null,
                    true,
                )
            }
            val jpeg = scaled.makeImageSnapshot()
                .encodeToData(EncodedImageFormat.JPEG, 85)
                ?.bytes
                ?: error(tr("inv_bad_photo"))
            IpPage(f.name, "image/jpeg", jpeg, RemoteImages.decode(jpeg, 240))
        }
    }
}

/** Files a supplier invoice may carry beside its photos: scans, PDFs, spreadsheets and documents. */
val INVOICE_ATTACH_EXTS = listOf("jpg", "jpeg", "png", "pdf", "xlsx", "xls", "csv", "doc", "docx")

/** The picked files as the parts of an upload ("files[]"), each with the type its extension names. */
fun invoiceUploadFiles(files: List<File>): List<UploadFile> = files.map { f ->
    val mime = when (f.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "pdf" -> "application/pdf"
        "csv" -> "text/csv"
        else -> "application/octet-stream"
    }
    UploadFile("files[]", f.name, mime, f.readBytes())
}
