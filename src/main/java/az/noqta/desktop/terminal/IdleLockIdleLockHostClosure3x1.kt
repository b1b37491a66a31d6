package az.noqta.desktop.terminal

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Touch presence on the Initial pass (raw input, even if children consume).
 */
internal object IdleLockIdleLockHostClosure3x1 : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Loops for the life of the pointer scope; cancellation ends it with the composable.
            while (true) {
                // Initial pass sees events before children, so buttons that consume clicks still
                // count as activity.
                awaitPointerEvent(PointerEventPass.Initial)
                IdleLock.touch()
            }
        }
    }
}
