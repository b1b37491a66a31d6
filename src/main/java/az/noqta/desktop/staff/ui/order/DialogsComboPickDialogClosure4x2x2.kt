/*
 * Builds the pill row for one combo slot, reading and writing the choice stored at position index
 * of the shared chosen list, so index must lie within that list's bounds.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.ComboItemDto
import az.noqta.desktop.staff.data.remote.ComboSlotDto
import az.noqta.desktop.staff.ui.Pill

/**
 * Lists the in-stock options of a combo slot as pills; tapping one stores it
 * as the chosen option for that slot.
 */
internal class DialogsComboPickDialogClosure4x2x2(private val slot: ComboSlotDto, private val chosen: SnapshotStateList<ComboItemDto?>, private val index: Int) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
  @Composable
  override fun invoke(p1: FlowRowScope) {
    // Only options whose in_stock is exactly 0 are hidden.
    slot.options.filter { it.in_stock != 0 }.forEach { o ->
            val label = o.displayTitle() + if (o.extra > 0) " +${formatAzn(o.extra)}" else ""
            Pill(
                label = label,
                selected = chosen[index]?.id == o.id,
                onClick = { chosen[index] = o },
                minWidth = 44.dp,
            )
          }
  }
}
