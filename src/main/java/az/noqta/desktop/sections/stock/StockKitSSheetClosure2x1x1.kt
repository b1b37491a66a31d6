/*
 * Works as a key handler: an Esc key-down calls the close callback and returns true to consume it,
 * while any other key or a key-up returns false.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Esc closes the sheet. */
internal class StockKitSSheetClosure2x1x1(
    private val onClose: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            onClose()
            true
        } else {
            false
        }
}
