/*
 * Key handler for the order editor that returns true only when it consumes a key-down event. The
 * Ctrl+Enter shortcut hands the editor's shared state to orderEditorSend, along with the busy
 * flag, client key, shop mode and addBefore snapshot.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import az.noqta.desktop.core.ClientKey

import kotlinx.coroutines.CoroutineScope

// editor shortcuts: Esc closes, F2 focuses the scan field, Ctrl+Enter sends
internal class PosNewOrderOrderEditorDialogClosure3x2x1(
    private val engine: PosEngine,
    private val onClose: () -> Unit,
    private val scanFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val order: Order?,
    private val addKey: ClientKey,
    private val shop: Boolean,
    private val addBefore: MutableState<Pair<String, List<OrderLine>>?>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(k: KeyEvent): Boolean {
        // Releases and other event types return false, so each shortcut fires once per press.
        if (k.type != KeyEventType.KeyDown) return false
        return when {
            // While engine.dialog is non-null, Escape is not consumed and the editor stays open.
            k.key == Key.Escape && engine.dialog == null -> { onClose(); true }
            // runCatching swallows any failure from requestFocus, and the key still counts as
            // handled.
            k.key == Key.F2 -> { runCatching { scanFocus.requestFocus() }; true }
            // Branches are checked in order, so Ctrl with Escape or F2 matches the earlier branch.
            k.isCtrlPressed && (k.key == Key.Enter || k.key == Key.NumPadEnter) ->
            { orderEditorSend(engine, scope, busy, order, addKey, shop, onClose, addBefore); true }
            else -> false
        }
    }
}
