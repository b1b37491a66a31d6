/*
 * Renders the in-stock options of one lunch slot as choice chips, reading and writing the chosen
 * option id at position index of a shared list.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PosCatalogLunchSheetClosure2x1x2(
    val c: ComboSlot,
    val lang: String,
    val index: Int,
    val choices: MutableState<List<Int>>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(p1: FlowRowScope) {
    c.options.filter { it.inStock }.forEach { o ->
      PosChoice(
        o.title(lang),
        choices.value.getOrNull(index) == o.id,
        onClick = remember(index, o) { { choices.value = choices.value.mapIndexed { j, x -> if (j == index) o.id else x } } },
      )
    }
  }
}
