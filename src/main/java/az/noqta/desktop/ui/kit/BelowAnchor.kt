/*
 * Places a popup just below its anchor, moving it above or clamping it into the window when the
 * bottom would overflow.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Popup-u anchor-un altına yerləşdirir; sığmasa yuxarı alternativ, yoxsa pəncərə daxilində clamp.
 */
internal class BelowAnchor(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize,
        layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset {
        // The popup's right edge is kept inside the window, and coerceAtLeast(0) wins when the
        // popup is wider than the window.
        val x = anchorBounds.left.coerceAtMost(windowSize.width - popupContentSize.width).coerceAtLeast(0)
        var y = anchorBounds.bottom + gap
        if (y + popupContentSize.height > windowSize.height) {
            // Aşağı sığmır — üstə çəkməyi dene; üst də sıxılıbsa ekranda saxla.
            val above = anchorBounds.top - gap - popupContentSize.height
            // Example: window 300, popup 200, gap 4, anchor 150..180 gives 184+200>300 below and
            // -54 above, so y = 100.
            y = if (above >= 0) above else (windowSize.height - popupContentSize.height).coerceAtLeast(0)
        }
        return IntOffset(x, y)
    }
}
