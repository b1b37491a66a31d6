/*
 * Draws one row of a lazy banquet dish list: the row takes the dish at the given index from items
 * and its count from the shared qty map, keyed by dish id. The row has a clickable title and price
 * column, then a minus button, the count and a plus button. Each of the three click handlers is
 * built from the dish, the count read at composition, the qty map and errorState, and is
 * remembered on dish and count.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

/**
 * Row of the banquet dish list. The title/price column is clickable; the
 * minus/plus buttons adjust the dish quantity. Rows with a non-zero quantity
 * are highlighted.
 */
class BanquetComboBanquetComboDialogInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure2x22x21x20x4(
    private val items: List<BqDish>,
    private val qty: SnapshotStateMap<Int, Int>,
    private val errorState: MutableState<String?>,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The lazy list calls this with each row index; the index must lie within items, or
     * items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val d = items[index]
        // A dish id with no entry in qty counts as 0, so an untouched dish shows "0" on a white
        // background.
        val n = qty[d.id] ?: 0
        // Test tags embed the dish id, such as "bq-row-7", so tests find rows by dish rather than
        // by position.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (n > 0) NQ.SoftOrange else NQ.White)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .testTag("bq-row-${d.id}"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying remember on d and n rebuilds the handler whenever the count changes, for
            // example from 2 to 3. Without those keys, the handler would keep the count it was
            // first given.
            val rowClickAction =
                remember(d, n) {
                    BanquetComboBanquetComboDialogClosure2x3x1x1x2x1x1x1(d, n, qty, errorState)
                }
            // weight(1f) gives the title and price column whatever width remains after the stepper
            // buttons and the count take theirs.
            Column(
                Modifier
                    .weight(1f)
                    .clickable(onClick = rowClickAction)
                    .pointerHoverIcon(PointerIcon.Hand),
            ) {
                // A long title is cut to two lines with an ellipsis. It turns semibold once the
                // dish has a count.
                Text(
                    d.title,
                    style =
                        inter(
                            13.5.sp,
                            if (n > 0) FontWeight.SemiBold else FontWeight.Medium,
                            NQ.Black,
                        ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    moneyAzn(d.price),
                    style = inter(12.sp, color = NQ.Gray),
                    maxLines = 1,
                )
            }
            // Quantity stepper: '−' and '+' around the current count.
            val minusClick =
                remember(d, n) {
                    BanquetComboBanquetComboDialogClosure2x3x1x1x2x1x3x1(d, n, qty, errorState)
                }
            PosQtyButton(
                icon = Icons.Outlined.Remove,
                onClick = minusClick,
                modifier = Modifier.testTag("bq-minus-${d.id}"),
            )
            // The minimum width of 26dp keeps short counts from shrinking the slot, so the buttons
            // stay in place as the count changes.
            Text(
                n.toString(),
                modifier = Modifier.widthIn(min = 26.dp),
                textAlign = TextAlign.Center,
                style = inter(14.sp, FontWeight.Bold, NQ.Black),
            )
            // Like minusClick, this handler is rebuilt on each new count, so it never holds an old
            // n.
            val plusClick =
                remember(d, n) {
                    BanquetComboBanquetComboDialogClosure2x3x1x1x2x1x4x1(d, n, qty, errorState)
                }
            PosQtyButton(
                icon = Icons.Outlined.Add,
                onClick = plusClick,
                modifier = Modifier.testTag("bq-plus-${d.id}"),
            )
        }
    }
}
