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
private fun MenuBizLunchRowContent(
    cols: List<MCol>,
    editing: MutableState<Lunch?>,
    askDelete: MutableState<Lunch?>
): @Composable RowScope.(Lunch) -> Unit = { l ->
    MCell(cols[0]) { MText(l.name, color = NQ.text, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    MCell(cols[1]) { MText("${l.priceRu} ₼", color = NQ.text, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
    MCell(cols[2]) { MText("${l.priceEn} ₼", color = NQ.text2, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
    MCell(cols[3]) { MText(l.time, color = NQ.text2, fontSize = 12.sp) }
    MCell(cols[4]) { MText(l.servings, color = NQ.text2, fontSize = 12.sp) }
    MCell(cols[5]) { MStatusBadge(if (l.active) "on" else "off", l.active, fontSize = 10.sp) }
    MCell(cols[6]) { MText(l.updated, color = NQ.text3, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    MCell(cols[7]) {
        Row {
            DIconButton(
                icon = Icons.Outlined.Edit,
                tooltip = wt("menu_edit_btn"),
                tint = NQ.text2,
                onClick = { editing.value = l }
            )
            DIconButton(
                icon = Icons.Outlined.Delete,
                tooltip = wt("menu_delete_btn"),
                tint = NQ.red,
                onClick = { askDelete.value = l }
            )
        }
    }
}
