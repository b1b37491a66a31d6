/*
 * Fetches remote images by URL and turns them into Compose bitmaps, using a memory cache and a
 * disk cache. load checks memory first. bytes then reads the cache/img file or downloads and
 * stores it, and decode scales the result before it goes into memory. Disk files are shared by all
 * sizes of one URL, while memory entries are kept per URL and size.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppDirs
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/** Uzaq şəkillər — disk (cache/img) + bellek. */
object RemoteImages {
    /**
     * The map is access-ordered, so each read refreshes an entry, and the least recently used
     * bitmap is dropped once more than 400 are held; every access here goes through
     * synchronized(mem).
     */
    private val mem = object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 400
    }
    private val dir by lazy { File(AppDirs.cache, "img").apply { mkdirs() } }

    fun url(path: String?): String? {
        val p = path?.takeIf { it.isNotBlank() } ?: return null
        // A relative path is joined to the portal base with exactly one slash, e.g. "/a/b.png"
        // becomes the base plus "a/b.png".
        return if (p.startsWith("http")) p else "https://portal.example/" + p.trimStart('/')
    }
    private fun key(url: String, px: Int) = "$px|$url"
    internal fun sha1(s: String) =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    fun cached(url: String, px: Int = 0): ImageBitmap? = synchronized(mem) { mem[key(url, px)] }

    /** Baytlar (diskdən — yoxdursa yüklə). */
    suspend fun bytes(url: String, disk: Boolean = true): ByteArray? = withContext(Dispatchers.IO) {
        val f = if (disk) File(dir, sha1(url)) else null
        // If the disk read fails, the code falls through to a fresh download instead of returning
        // null.
        if (f != null && f.exists()) runCatching { f.readBytes() }.getOrNull()?.let { return@withContext it }
        val b = if (url.startsWith("https://portal.example/"))
            Api.bytes(url.removePrefix("https://portal.example/"))
        else runCatching {
            // A non-2xx response and a network exception both yield null.
            Api.client.newCall(Request.Builder().url(url).get().build()).execute().use { r -> if (r.isSuccessful) r.body?.bytes() else null }
        }.getOrNull()
        // A failed disk write is ignored and the downloaded bytes are still returned.
        if (b != null && f != null) runCatching { f.writeBytes(b) }
        b
    }

    /** Asinxron yükləmə + dekod (px: 0 = orijinal ölçü). */
    suspend fun load(url: String, px: Int = 0, disk: Boolean = true): ImageBitmap? {
        cached(url, px)?.let { return it }
        val b = bytes(url, disk) ?: return null
        val decoded = withContext(Dispatchers.Default) { decode(b, px) } ?: return null
        synchronized(mem) { mem[key(url, px)] = decoded }
        return decoded
    }

    /**
     * Şəkli dekod edir; px > 0 olduqda ən böyük tərəfi px-ə qədər xətti süzgəclə kiçildir.
     * Xəta olduqda null qaytarır.
     */
    fun decode(bytes: ByteArray, px: Int = 0): ImageBitmap? = runCatching {
        val img = Image.makeFromEncoded(bytes)
        // k scales the longer side: 1200x800 with px 300 gives k 0.25 and a 300x200 result, while
        // an image already within px keeps its size, so nothing is enlarged.
        val k = if (px <= 0) 1f else px.toFloat() / maxOf(img.width, img.height)
        if (k >= 1f) return img.toComposeImageBitmap()
        // Each side is at least one pixel, e.g. 4000x2 at px 100 gives a height of 0.05, which is
        // raised to 1.
        val w = maxOf(1, (img.width * k).toInt())
        val h = maxOf(1, (img.height * k).toInt())
        val s = Surface.makeRasterN32Premul(w, h)
        s.canvas.drawImageRect(
            img,
            Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
            Rect.makeWH(w.toFloat(), h.toFloat()),
            SamplingMode.LINEAR, null, true
        )
        s.makeImageSnapshot().toComposeImageBitmap()
    }.getOrNull()
}
