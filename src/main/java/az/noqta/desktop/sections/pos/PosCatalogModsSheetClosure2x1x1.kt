/*
 * Shows every option of a modifier group as a chip labelled with its signed price. A click
 * rewrites that group's entry in the shared map of selected option keys, following the group's
 * single- or multi-choice rules.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.ui.kit.moneyAzn

internal class PosCatalogModsSheetClosure2x1x1(
    val group: PickGroup,
    val chosen: MutableState<Map<Int, List<Int>>>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(p1: FlowRowScope) {
    group.options.forEach { o ->
      val sel = chosen.value[group.id] ?: emptyList()
      val on = o.k in sel
      PosChoice(
        o.name + when {
          o.price > 0.0 -> " +${moneyAzn(o.price)}"
          // Negative prices show a minus sign and the absolute amount, so -0.5 is shown as the
          // minus sign followed by moneyAzn(0.5).
          o.price < 0.0 -> " \u2212${moneyAzn(-o.price)}"
          else -> ""
        },
        on,
        onClick = remember(group, on, o, sel) {
          {
            // Single-choice groups may only be cleared when no selection is required;
            // multi-choice groups toggle the option while staying within maxSel.
            chosen.value =
                chosen.value +
                    (group.id to
                        if (!group.multi) {
                          if (on && group.minSel == 0) emptyList() else listOf(o.k)
                        } else if (on) {
                          sel - o.k
                        } else if (sel.size < group.maxSel) {
                          sel + o.k
                        } else {
                          // At maxSel the click changes nothing; with maxSel 2 and two keys
                          // selected, a third option stays unselected.
                          sel
                        })
          }
        },
      )
    }
  }
}
