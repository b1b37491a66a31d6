/*
 * Returns a composable that fills one table row for a Lunch, placing each Lunch cell into the
 * column at a fixed index, so cols needs at least eight entries or indexing throws. The actions
 * change no data: they only write the row's Lunch into the two state holders the caller passes in,
 * and whatever reads those holders reacts on recomposition.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ

// Row content of the business lunch table: one cell per column, the last one holding the edit/delete actions.
internal fun MenuBizLunchRowContent(
    cols: List<MCol>,
    editing: MutableState<Lunch?>,
    askDelete: MutableState<Lunch?>
): @Composable RowScope.(Lunch) -> Unit = { l ->
    MCell(cols[0]) { LunchTitleCell(l)(this) }
    MCell(cols[1]) { LunchModeCell(l)(this) }
    MCell(cols[2]) { LunchDaysCell(l)(this) }
    MCell(cols[3]) { LunchHoursCell(l)(this) }
    MCell(cols[4]) { LunchPriceCell(l)(this) }
    MCell(cols[5]) { LunchStatusCell(l)(this) }
    MCell(cols[6]) { LunchCoursesCell(l)(this) }
    MCell(cols[7]) {
        // Row puts both action buttons side by side inside the single last cell.
        Row {
            // Editing just stores this Lunch in editing.
            DIconButton(
                icon = Icons.Outlined.Edit,
                tooltip = wt("menu_edit_btn"),
                tint = NQ.text2,
                onClick = { editing.value = l }
            )
            // Nothing is removed here; the Lunch is only placed in askDelete for whoever reads it.
            DIconButton(
                icon = Icons.Outlined.Delete,
                tooltip = wt("menu_delete_btn"),
                tint = NQ.red,
                onClick = { askDelete.value = l }
            )
        }
    }
}
