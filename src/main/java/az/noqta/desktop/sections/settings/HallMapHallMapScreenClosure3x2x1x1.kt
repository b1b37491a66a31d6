/*
 * Acts as a key callback that turns Ctrl+S or Cmd+S into a layout save. It passes the captured
 * hall id, table list, coroutine scope and saving and dirty flags straight to saveLayout.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Handles key events, currently just Ctrl/Meta+S to save the layout. */
internal class HallMapHallMapScreenClosure3x2x1x1(
    private val bid: Int,
    private val tables: SnapshotStateList<HMTable>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val dirty: androidx.compose.runtime.MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down matches, so the key-up of the same press returns false. Either Ctrl or
        // Meta counts.
        if (e.type == KeyEventType.KeyDown && e.key == Key.S && (e.isCtrlPressed || e.isMetaPressed)) {
            saveLayout(bid, tables, scope, saving, dirty)
            // Returning true marks the event consumed, while every other key falls through to
            // false for other handlers.
            return true
        }
        return false
    }
}
