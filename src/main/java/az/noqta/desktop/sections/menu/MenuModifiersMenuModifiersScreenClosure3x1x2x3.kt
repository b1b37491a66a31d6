/*
 * Builds the composable that draws one modifier group as a table row, filling five cells whose
 * widths come from cols by position. The first three cells delegate to helper closures, with ings
 * passed only to the third, and the fourth shows the usage count. The action cell does not edit or
 * delete anything; it only stores the group in shared state.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DIconButton

/**
 * cols must hold at least five entries, because indexes 0 to 4 are read on every row.
 */
internal fun MenuModifiersMenuModifiersScreenClosure3x1x2x3(
    cols: List<MCol>,
    ings: MutableState<List<MIng>>,
    editing: MutableState<ModGroup?>,
    askDelete: MutableState<ModGroup?>,
): (@Composable RowScope.(ModGroup) -> Unit) = { g ->
        MCell(cols[0]) { MenuModifiersMenuModifiersScreenClosure3x1x2x3x1(g)(this) }
        MCell(cols[1]) { MenuModifiersMenuModifiersScreenClosure3x1x2x3x2(g)(this) }
        MCell(cols[2]) { MenuModifiersMenuModifiersScreenClosure3x1x2x3x3(g, ings)(this) }
        MCell(cols[3]) { MText(g.usedBy.toString(), color = NQ.black, mono = true) }
        MCell(cols[4]) {
            Row {
                // The click only sets editing to this group; any reaction belongs to code that
                // reads editing.
                DIconButton(Icons.Outlined.Edit, wt("menu_edit_btn"), NQ.text2) { editing.value = g }
                // Deletion is only requested here, by storing the group in askDelete.
                DIconButton(Icons.Outlined.Delete, wt("menu_delete_btn"), NQ.red) { askDelete.value = g }
            }
        }
    }
