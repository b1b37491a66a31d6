/*
 * Used as a key handler: a matching key-down runs the close callback and returns true to consume
 * the event, and every other event returns false.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Esc or Enter dismisses the refused alert.
internal class StockKitSRefusedAlertClosure1x1x1(
    private val onClose: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up is ignored, so one press closes only once.
        if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.Escape || event.key == Key.Enter)
        ) {
            onClose()
            return true
        }
        return false
    }
}
