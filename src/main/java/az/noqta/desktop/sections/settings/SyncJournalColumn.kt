/*
 * Draws a journal table inside a column scope: a rounded, bordered white box with a sort header,
 * then one aligned row per SyncRow, each followed by a divider. Cell widths come from the weights
 * of cols entries 0 to 4, so cols needs at least five entries. Sort state lives in the two shared
 * MutableState holders; header clicks reach sortClick, which updates them. Rows are drawn in the
 * order given and are not sorted here.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DSortHeader
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Jurnaldakı sətirlərin sütunu (başlıq + hizalı hücrələr + ayırıcı). */
internal class SyncJournalColumn(
    val cols: List<Col>,
    val rows: List<SyncRow>,
    val sortCol: androidx.compose.runtime.MutableState<Int>,
    val asc: androidx.compose.runtime.MutableState<Boolean>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) = with(scope) {
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
                .background(NQ.white)
        ) {
            // Passes the current sort column and direction from the shared state, routes clicks to
            // sortClick, and supplies a predicate that is true only for column indices 0, 1 and 2.
            DSortHeader(cols, sortCol.value, asc.value, { i -> sortClick(i) }, { it < 3 })
            // With no rows the header still shows, followed by this message, and the loop below
            // draws nothing.
            if (rows.isEmpty()) {
                Text(tr("mac_empty"), Modifier.padding(16.dp), style = inter(13.sp, color = NQ.gray))
            }
            rows.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each cell's weight matches its header column's weight, so cells line up with
                    // the header.
                    Text(DDate.show(r.created, time = true), Modifier.weight(cols[0].weight),
                        style = inter(13.sp, color = NQ.black))
                    Text(r.orderLabel, Modifier.weight(cols[1].weight),
                        style = inter(13.sp, color = NQ.black, weight = FontWeight.Medium),
                        maxLines = 2)
                    Text(r.fieldLabel, Modifier.weight(cols[2].weight),
                        style = inter(13.sp, color = NQ.black),
                        maxLines = 2)
                    // The kept and lost values share SyncValue and differ only by the lost flag.
                    SyncValue(r.kept, lost = false, modifier = Modifier.weight(cols[3].weight))
                    SyncValue(r.lost, lost = true, modifier = Modifier.weight(cols[4].weight))
                }
                // A divider follows every row, including the last.
                HorizontalDivider(color = NQ.border)
            }
        }
    }

    fun sortClick(i: Int) {
        // Clicking the active column flips the direction; another column becomes active and starts
        // ascending, except column 0, which starts descending. Example: sortCol=2, asc=true, click
        // 2 gives asc=false; then click 0 gives sortCol=0, asc=false.
        if (sortCol.value == i) asc.value = !asc.value else { sortCol.value = i; asc.value = i != 0 }
    }
}
