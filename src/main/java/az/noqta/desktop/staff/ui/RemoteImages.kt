package az.noqta.desktop.staff.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppDirs
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Uzaq şəkilləri endirib disk keşində saxlayır, dekod edilmiş bitmap-ləri
 * isə [mem] yaddaş-keşində saxlayır.
 */
object RemoteImages {
    private val dir: File by lazy { File(AppDirs.cache, "img").apply { mkdirs() } }
    val mem = ConcurrentHashMap<String, ImageBitmap>()

    /** Yalnız yaddaş-keşini yoxlayır (decode etmir). */
    fun cached(url: String?): ImageBitmap? = url?.let { mem[it] }

    /** Şəkli yaddaş-keşdən, disk keşindən və ya şəbəkədən götürür və uzun tərəfi
     *  [maxPx]-dən böyük olmayacaq qədər kiçildib dekod edir. Xəta olduqda null qaytarır. */
    suspend fun load(url: String, maxPx: Int = 360): ImageBitmap? = withContext(Dispatchers.IO) {
        mem[url]?.let { return@withContext it }
        runCatching {
            // The SHA-1 hex of the URL is the disk file name, so any URL maps to a fixed-length,
            // path-safe name.
            val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val f = File(dir, hash)
            val bytes = if (f.exists()) {
                f.readBytes()
            } else {
                Api.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    // Bytes are saved before decoding, so a file that cannot be decoded stays
                    // cached and fails on every call.
                    r.body?.bytes()?.also { f.writeBytes(it) } ?: return@withContext null
                }
            }
            val src = Image.makeFromEncoded(bytes)
            // Only shrinks, never enlarges: a 1440x720 image with maxPx 360 gives scale 0.25, so
            // 360x180.
            val scale = min(1f, maxPx.toFloat() / max(src.width, src.height))
            // Clamped to 1 so a very thin image never makes a zero-sized surface.
            val w = max(1, (src.width * scale).toInt())
            val h = max(1, (src.height * scale).toInt())
            val surface = Surface.makeRasterN32Premul(w, h)
            surface.canvas.drawImageRect(
                src,
                Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
                Rect.makeWH(w.toFloat(), h.toFloat()),
                SamplingMode.LINEAR,
                null,
                true,
            )
            val bmp = surface.makeImageSnapshot().toComposeImageBitmap()
            // The memory cache holds the downscaled bitmap under the URL alone, so a later call
            // with a larger maxPx gets the smaller copy.
            mem[url] = bmp
            bmp
        }.getOrNull()
    }
}
