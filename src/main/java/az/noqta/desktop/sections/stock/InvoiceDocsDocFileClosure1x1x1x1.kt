package az.noqta.desktop.sections.stock

import androidx.compose.ui.graphics.ImageBitmap

import az.noqta.desktop.ui.kit.RemoteImages

import kotlinx.coroutines.CoroutineScope

/** Decodes document image bytes for a thumbnail; null if undecodable. */
internal class InvoiceDocsDocFileClosure1x1x1x1(private val b: ByteArray) : suspend (CoroutineScope) -> ImageBitmap? {
    /**
     * The 300 is passed straight to RemoteImages.decode; the scope parameter is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? = RemoteImages.decode(b, 300)
}
