package az.noqta.desktop.sections.marketing

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

// Builds the logo from the bitmap; any failure yields null instead of propagating.
internal class LoyaltyScreenLoyaltyScreenClosure2x1x1x1(
    private val bitmap: ImageBitmap,
) : suspend (CoroutineScope) -> PreparedLogo? {
    /**
     * Returns null rather than throwing, so a bitmap that cannot be converted never fails the
     * coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope): PreparedLogo? =
        runCatching { PreparedLogo.from(bitmap) }.getOrNull()
}
