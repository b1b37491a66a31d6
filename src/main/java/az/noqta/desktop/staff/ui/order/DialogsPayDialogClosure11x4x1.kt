/*
 * Resets the discount-entry state when run as a coroutine block and ignores the scope it receives.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Clears the discount busy flag, error and PIN. */
internal class DialogsPayDialogClosure11x4x1(
    private val discBusy: MutableState<Boolean>,
    private val discError: MutableState<String?>,
    private val discPin: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        discBusy.value = false
        discError.value = null
        // The PIN is reset to an empty string, not null, because its state is non-nullable.
        discPin.value = ""
    }
}
