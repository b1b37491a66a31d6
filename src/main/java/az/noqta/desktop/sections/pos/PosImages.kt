package az.noqta.desktop.sections.pos

import androidx.compose.ui.graphics.toComposeImageBitmap

// Order/product imagery — memory + disk cache, so an image is fetched
// from the network only once. A failed fetch or decode yields null.
object PosImages {
  private val mem = java.util.concurrent.ConcurrentHashMap<String, androidx.compose.ui.graphics.ImageBitmap>()
  private val dir by lazy { java.io.File(az.noqta.desktop.core.AppDirs.cache, "img").apply { mkdirs() } }

  /** Absolute image URL — bare paths are resolved against the image host. */
  fun url(path: String): String? {
    if (path.isBlank()) return null
    if (path.startsWith("http")) return path
    return "https://images.example/" + path.trimStart('/')
  }

  fun cached(url: String): androidx.compose.ui.graphics.ImageBitmap? = mem[url]

  /** Fetch + decode, memory → disk → network, off the main thread. */
  suspend fun load(url: String): androidx.compose.ui.graphics.ImageBitmap? {
    mem[url]?.let { return it }
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
      // The file name combines the hash with the URL length, making collisions between different
      // URLs less likely than the hash alone.
      val f = java.io.File(dir, Integer.toHexString(url.hashCode()) + "-" + url.length)
      val bytes = when {
        // A cached file is trusted as is; a corrupt one fails decode below and returns null
        // without being deleted.
        f.exists() -> f.readBytes()
        else -> runCatching {
          az.noqta.desktop.core.Api.client.newCall(
            okhttp3.Request.Builder().url(url).get().build()
          ).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
        }.getOrNull()?.also { b -> runCatching { f.writeBytes(b) } }
      } ?: return@withContext null
      runCatching {
        // Only a successful decode enters the memory cache, so a failed URL is retried on the next
        // load.
        org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
      }.getOrNull()?.also { mem[url] = it }
    }
  }
}
