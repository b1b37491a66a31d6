package az.noqta.desktop.terminal

import androidx.compose.ui.input.key.KeyEvent

/**
 * Keyboard presence (always returns false → never consumes keys).
 */
internal object IdleLockIdleLockHostClosure4x1 : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        IdleLock.touch()
        // Returning false lets the key continue to its normal handlers.
        return false
    }
}
