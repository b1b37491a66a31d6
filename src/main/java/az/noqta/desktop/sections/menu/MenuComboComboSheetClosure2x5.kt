/*
 * Renders one selectable chip per shown menu item in a flow row, with the selection held as a set
 * of integer ids in shared mutable state that every chip reads and rewrites.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MenuComboComboSheetClosure2x5(
    private val shown: List<MItem>,
    private val fixed: MutableState<Set<Int>>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        shown.forEach { m ->
            val id = m.id.toIntOrNull() ?: 0
            // Clicking a chip toggles its id in the fixed set
            MChip(m.title, id in fixed.value, onClick = remember(id) { { fixed.value = if (id in fixed.value) fixed.value - id else fixed.value + id } })
        }
    }
}
