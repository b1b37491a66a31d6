/*
 * Renders one combo slot's in-stock options as choice chips in a flow row. The chip whose id
 * matches the item stored under this slot index is marked selected, and a click replaces that map
 * entry.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.ui.kit.moneyAzn

internal class PosCatalogComboSheetClosure3x2x2(
    val slot: ComboSlot,
    val lang: String,
    val index: Int,
    val chosen: MutableState<Map<Int, ComboItem>>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(p1: FlowRowScope) {
    slot.options.filter { it.inStock }.forEach { o ->
      val label = o.title(lang) + if (o.extra > 0.0) " +${moneyAzn(o.extra)}" else ""
      PosChoice(
        label,
        chosen.value[index]?.id == o.id,
        onClick = remember(index, o) { { chosen.value = chosen.value + (index to o) } },
      )
    }
  }
}
