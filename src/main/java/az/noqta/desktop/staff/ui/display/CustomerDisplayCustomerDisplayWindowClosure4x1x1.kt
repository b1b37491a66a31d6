package az.noqta.desktop.staff.ui.display

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Rectangle

import kotlinx.coroutines.CoroutineScope

/**
 * Places the customer-display OS window on [target] with explicit bounds and
 * keeps it from taking focus, so the keyboard stays with the POS window.
 */
internal class CustomerDisplayCustomerDisplayWindowClosure4x1x1(
    private val windowScope: FrameWindowScope,
    private val target: CdScreen,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Set before placing the window so it never steals keyboard focus from the POS window.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        windowScope.window.isAutoRequestFocus = false
        windowScope.window.focusableWindowState = false
        // Explicit bounds from the target screen's configuration fill exactly that display.
        windowScope.window.bounds = Rectangle(target.x, target.y, target.w, target.h)
    }
}
