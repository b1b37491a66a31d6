/*
 * Shows a teal "add" button inside a row, labelled with the localized shift_add_btn text; clicking
 * it only sets the shared showShift flag to true and never resets it.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton

/** [ShiftAddButton] class wrapper around the "add" [DButton]; the icon slot receives [Icons.Outlined.Add]. */
internal class ShiftAddButton(private val showShift: MutableState<Boolean>) {
    /**
     * Declared as an extension on RowScope, so it can only be invoked from inside a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // The click handler is remembered without keys, so one lambda, bound to this instance's
        // showShift holder, is kept across recompositions.
        DButton(
            label = wt("shift_add_btn"),
            icon = Icons.Outlined.Add,
            kind = BtnKind.Teal,
            onClick = remember { { showShift.value = true } },
        )
    }
}
