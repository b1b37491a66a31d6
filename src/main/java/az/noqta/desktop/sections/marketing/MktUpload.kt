package az.noqta.desktop.sections.marketing

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt

/** A compressed image ready for upload, plus an on-screen preview. */
class MktUpload(val field: String, val filename: String, val mime: String, val data: ByteArray, val preview: ImageBitmap) {
    companion object {
        /**
         * Downscale to ≤1600 px and compress. A logo (field "logo_image") is
         * kept as a transparent PNG if it encodes below 4.5 MB; otherwise, and
         * for photos, the image is encoded as JPEG (photos flattened on white).
         * Null if the file isn't a decodable image.
         */
        fun fromFile(f: File, field: String): MktUpload? = runCatching {
            val src = Image.makeFromEncoded(f.readBytes())
            val maxSide = 1600.0
            // Only downscales, never enlarges; the 1 in maxOf guards against division by zero.
            // E.g. 4000x3000 gives scale 0.4 and 1600x1200.
            val scale = min(1.0, maxSide / maxOf(src.width, src.height, 1))
            // Rounding can reach zero for extreme aspect ratios, so each side is kept at least
            // 1px.
            val w = maxOf(1, (src.width * scale).roundToInt())
            val h = maxOf(1, (src.height * scale).roundToInt())
            val surf = Surface.makeRasterN32Premul(w, h)
            val isLogo = field == "logo_image"
            if (!isLogo) surf.canvas.clear(0xFFFFFFFF.toInt()) // photos only: flatten on white so JPEG has no black transparency; the logo keeps its alpha
            surf.canvas.drawImageRect(
                src, Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
                Rect.makeWH(w.toFloat(), h.toFloat()),
                FilterMipmap(FilterMode.LINEAR, MipmapMode.LINEAR), null, true,
            )
            val snap = surf.makeImageSnapshot()
            // The preview shows the resized image, not the encoded bytes, so it never shows JPEG
            // artifacts.
            val preview = snap.toComposeImageBitmap()
            // A logo stays a PNG (alpha kept) while small enough; anything
            // else falls back to JPEG.
            (if (isLogo) {
                // A PNG of 4.5 MB or more falls through to JPEG, which has no alpha, so a
                // transparent logo would then be drawn over black.
                snap.encodeToData(EncodedImageFormat.PNG)?.bytes
                    ?.takeIf { it.size < 4_500_000 }
                    ?.let { MktUpload(field, "logo.png", "image/png", it, preview) }
            } else null) ?: snap.encodeToData(EncodedImageFormat.JPEG, 85)?.bytes
                ?.let { MktUpload(field, "photo.jpg", "image/jpeg", it, preview) }
        }.getOrNull()
    }
}
