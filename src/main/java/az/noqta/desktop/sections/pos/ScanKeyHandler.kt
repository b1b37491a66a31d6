/*
 * Keyboard handler for the point-of-sale screen that reacts only to key-down events. F2 moves
 * focus to the scan field, Ctrl+Enter submits the order, and plain Enter runs the engine's search
 * action while the catalog search has text. The handler keeps references to the screen's
 * MutableState fields and hands them unchanged to submit, so the order state is shared with the
 * screen. Returning true marks the event consumed; any other key returns false so other handlers
 * still receive it.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import az.noqta.desktop.core.ClientKey
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DebtGuest
import kotlinx.coroutines.CoroutineScope

class ScanKeyHandler(
    private val dPage: ColumnScope, private val scanFocus: FocusRequester, private val engine: PosEngine, private val scope: CoroutineScope, private val canDebt: Boolean,
    private val ctx: Ctx, private val bid: Int, private val restricted: Boolean, private val createKey: ClientKey,
    private val busy: MutableState<Boolean>, private val table: MutableState<String>, private val phone: MutableState<String>, private val type: MutableState<String>, private val bqOn: MutableState<Boolean>, private val address: MutableState<String>, private val bqForm: MutableState<BanquetForm?>, private val guests: MutableState<String>, private val zone: MutableState<String?>, private val employeeId: MutableState<String?>, private val whenOn: MutableState<Boolean>, private val discValue: MutableState<String>, private val discReason: MutableState<String>, private val pendingCard: MutableState<Pair<String, String>?>, private val bqTick: MutableState<Int>, private val debtOn: MutableState<Boolean>, private val debtGuest: MutableState<DebtGuest?>, private val whenText: MutableState<String?>, private val discKind: MutableState<String>, private val shop: Boolean, private val discDeclined: MutableState<(() -> Unit)?>, private val discApproval: MutableState<Approval?>
) : (KeyEvent) -> Boolean {
    override fun invoke(k: KeyEvent): Boolean {
        // Key-up and other event types are left unhandled, so each press acts once rather than on
        // both down and up.
        if (k.type != KeyEventType.KeyDown) return false
        // Order matters: Ctrl+Enter is checked before plain Enter, so Ctrl+Enter submits even
        // while the search box holds text.
        return when {
            // runCatching swallows a failed focus request, such as one from a requester not yet
            // attached, and F2 still counts as handled.
            k.key == Key.F2 -> { dPage.runCatching { scanFocus.requestFocus() }; true }
            // Both the main and the numeric-keypad Enter count, and the event is consumed whatever
            // submit does.
            k.isCtrlPressed && (k.key == Key.Enter || k.key == Key.NumPadEnter) -> { submit(engine, scope, canDebt, ctx, bid, restricted, createKey, busy, table, phone, type, bqOn, address, bqForm, guests, zone, employeeId, whenOn, discValue, discReason, pendingCard, bqTick, scanFocus, debtOn, debtGuest, whenText, discKind, shop, discDeclined, discApproval); true }
            // Enter in the catalog's search adds the one match or reads the code as a guest card.
            (k.key == Key.Enter || k.key == Key.NumPadEnter) && engine.search.isNotBlank() -> { engine.searchEnter(); true }
            else -> false
        }
    }
}
