package az.noqta.desktop.sections.menu

import androidx.compose.ui.graphics.ImageBitmap

import az.noqta.desktop.ui.kit.RemoteImages

/**
 * Product image helpers; delegates to the shared bitmap cache and decoder
 * in `ui/kit` ([RemoteImages]) so every screen shows images the same way.
 */
object MImages {
    /** Full image URL for a stored image path. */
    fun url(path: String?): String? = RemoteImages.url(path)

    /** Bitmap for [url], if already decoded for that size. */
    fun cached(url: String, px: Int): ImageBitmap? = RemoteImages.cached(url, px)

    /** Fetch + decode [url] at [px]px (cached). */
    suspend fun load(url: String, px: Int): ImageBitmap? = RemoteImages.load(url, px)

    /** Decode already-fetched [bytes] at [px]px. */
    fun decode(bytes: ByteArray, px: Int = 0, maxDim: Int = px): ImageBitmap? = RemoteImages.decode(bytes, maxDim)
}
