/*
 * Lays out the unplaced tables as a grid of equal-width clickable cells, choosing the number of
 * columns from the width that the enclosing BoxWithConstraints reports. The class is itself the
 * composable content lambda, so the box calls invoke with its constraints scope. It keeps the hall
 * map's seven shared state holders by reference and only hands them, with the clicked table's id,
 * to place; drawing reads just the unplaced list.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.H
import az.noqta.desktop.ui.kit.inter

/**
 * The unplaced list is only read for layout and is never passed on, while every other constructor
 * value goes to place unchanged.
 */
internal class HallMapBoxContent(
    private val unplaced: List<HMTable>,
    private val tables: SnapshotStateList<HMTable>,
    private val zone: MutableState<String>,
    private val dirty: MutableState<Boolean>,
    private val selectedId: MutableState<Int?>,
    private val fName: MutableState<String>,
    private val fSeats: MutableState<String>,
    private val fZone: MutableState<String>,
) : ComposableBridge1(), @Composable (BoxWithConstraintsScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Sütun sayı eni görə hesablanır (ən azı 1)
        val cols = maxOf(1, ((scope.maxWidth + 8.dp) / 158.dp).toInt())
        // With 8dp gaps, n columns fit when n*158dp - 8dp <= maxWidth, so each cell is at least
        // 150dp wide; for example, maxWidth 480dp gives 488/158 = 3.09, truncated to 3 columns.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked makes rows of cols items with a possibly shorter last row, and an empty list
            // draws an empty column.
            unplaced.chunked(cols).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each cell takes weight 1, and the spacers added after this loop fill a short
                    // last row so its cells match the width of full rows.
                    rowItems.forEach { t ->
                        Row(
                            modifier = Modifier.weight(1f).height(H)
                                .clip(RoundedCornerShape(8.dp)).background(NQ.white)
                                .border(1.dp, NQ.border, RoundedCornerShape(8.dp))
                                .clickable {
                                    // The click passes the table's id instead of the object,
                                    // together with every shared state holder.
                                    place(tables, zone, dirty, selectedId, fName, fSeats, fZone, t.id)
                                }
                                .pointerHoverIcon(PointerIcon.Hand).padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(Icons.Outlined.Add, null, Modifier.size(15.dp), tint = NQ.tealDark)
                            // Long names are cut to one line with an ellipsis, so the cell never
                            // grows past a single line of text.
                            Text(t.name, style = inter(13.sp, FontWeight.Medium, NQ.tealText),
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // qalan xanaları boşluqla doldur
                    repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
