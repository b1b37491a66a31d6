/*
 * Coroutine body that adds a new debt guest from the form state, sending the trimmed name and the
 * prefixed phone to ops.add. A returned guest hides the form, clears both fields and reaches
 * onPick; otherwise the error message is stored.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DebtPickerDebtSearchClosure4x3x1x1(
    private val ops: DebtOps,
    private val onPick: (DebtGuest) -> Unit,
    private val newName: MutableState<String>,
    private val newPhone: MutableState<String>,
    private val adding: MutableState<Boolean>,
    private val showNew: MutableState<Boolean>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val add = ops.add
        val s = newName.value.trim()
        // A non-empty phone gets the 994 prefix.
        val s1 = if (newPhone.value.isEmpty()) "" else "994" + newPhone.value
        val pair = add(s, s1)
        val g = pair.first
        val err = pair.second
        // Reset before branching so the busy flag clears on success and failure alike.
        adding.value = false
        if (g != null) {
            showNew.value = false
            newName.value = ""
            newPhone.value = ""
            onPick(g)
        } else {
            error.value = err
        }
    }
}
