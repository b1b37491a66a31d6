package az.noqta.desktop.staff.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * SDialog-un klaviatura hadisələrini işləyən handler.
 *
 *  - keyFilter dialog-level xüsusi klavişlərə prioritet verir.
 *  - Esc → onDismiss().
 *  - Enter / NumPadEnter → onConfirm() YALNIZ confirm varsa, aktivdirsə və məşğul (busy) deyilsə.
 *  - işlənməmiş hər şey (KeyDown olmayanlar da daxil) false qaytarır.
 */
internal class CommonSDialogClosure2x1x1(
    private val keyFilter: ((KeyEvent) -> Boolean)?,
    private val onDismiss: () -> Unit,
    private val confirm: String?,
    private val confirmEnabled: Boolean,
    private val busy: Boolean,
    private val onConfirm: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // A true result from keyFilter consumes the event before any type check, so it also sees
        // key-up and repeat events and can override Esc and Enter.
        keyFilter?.let { if (it(event)) return true }
        // Only key-down acts, so one press does not fire dismiss or confirm twice on release.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Escape -> {
                onDismiss()
                true
            }

            Key.Enter, Key.NumPadEnter -> {
                // A false result lets Enter pass on to the focused control when there is no
                // confirm button or it cannot act.
                if (confirm != null && confirmEnabled && !busy) {
                    onConfirm()
                    true
                } else {
                    false
                }
            }

            else -> false
        }
    }
}
