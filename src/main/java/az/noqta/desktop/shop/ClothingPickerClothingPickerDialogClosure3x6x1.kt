package az.noqta.desktop.shop

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Gives Compose a short moment to attach the picker sheet’s focus nodes before
 * requesting focus.
 */
internal class ClothingPickerClothingPickerDialogClosure3x6x1(
    private val focus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The 80 ms pause lets the sheet's focus nodes attach before focus is requested.
        delay(80)
        // If focus is requested before the nodes are attached it throws, so the failure is
        // swallowed rather than crashing the dialog.
        runCatching { focus.requestFocus() }
    }
}
