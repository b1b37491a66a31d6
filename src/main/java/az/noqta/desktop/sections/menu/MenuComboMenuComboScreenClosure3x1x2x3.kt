/*
 * Renders one combo row as a composable function object: invoke takes the row scope and a combo,
 * then fills five cells sized by cols entries 0 to 4. The first four cells are handed to per-cell
 * closure objects, and the fifth is built inline. The buttons only write the combo into
 * editingState or askDeleteState, which are shared with the code that owns those states.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ

// Cells of one combo row in the menu table; the last cell holds the edit and delete actions.
internal class MenuComboMenuComboScreenClosure3x1x2x3(
    private val cols: List<MCol>,
    private val editingState: MutableState<Combo?>,
    private val askDeleteState: MutableState<Combo?>,
) : ComposableBridge2(), @Composable (RowScope, Combo) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope, c: Combo) {
        // cols needs at least five entries, or indexing throws. Each closure gets c and is then
        // invoked with the cell's own scope (this).
        rowScope.MCell(cols[0]) { MenuComboMenuComboScreenClosure3x1x2x3x1(c)(this) }
        rowScope.MCell(cols[1]) { MenuComboMenuComboScreenClosure3x1x2x3x2(c)(this) }
        rowScope.MCell(cols[2]) { MenuComboMenuComboScreenClosure3x1x2x3x3(c)(this) }
        rowScope.MCell(cols[3]) { MenuComboMenuComboScreenClosure3x1x2x3x4(c)(this) }
        rowScope.MCell(cols[4]) {
            Row {
                // remember keyed on c keeps one lambda instance across recompositions until this
                // row's combo changes.
                val onEdit = remember(c) { { editingState.value = c } }
                DIconButton(Icons.Outlined.Edit, wt("combo_edit_btn"), NQ.text2, onClick = onEdit)
                // Nothing is deleted here; the combo is only recorded in askDeleteState for
                // whoever observes it.
                val onDelete = remember(c) { { askDeleteState.value = c } }
                DIconButton(Icons.Outlined.Delete, wt("combo_delete_btn"), NQ.red, onClick = onDelete)
            }
        }
    }
}
