/*
 * Shows one toggle pill per order type in a flow row and writes each change back into the shared
 * printer config state. On every composition the pill reads the current order types and is marked
 * on when its key is in the list. A click replaces the whole config with a copy whose list has
 * gained or lost that key.
 */
package az.noqta.desktop.staff.ui.tech

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.ui.Pill

// Order-type toggle pills; each pill adds or removes its type from the printer's order types.
internal class TechMenuScreenPrinterDialogClosure5x12(private val printerState: MutableState<PrinterConfig>) :
    ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
  @androidx.compose.runtime.Composable
  override operator fun invoke(scope: FlowRowScope) {
    // First is the key stored in the config, second is the translation key passed to tr for the
    // pill text.
    val pairs = listOf("dine_in" to "order_type_dine_in", "pickup" to "pickup", "delivery" to "delivery", "play" to "order_type_play")
    for ((t, label) in pairs) {
      // A null list counts as empty, so with no types set, clicking "pickup" stores ["pickup"].
      val chosen = printerState.value.orderTypes ?: emptyList()
      val on = chosen.contains(t)
      // Keyed on on, chosen and t so the lambda is rebuilt after each change; without the keys it
      // would keep an outdated list and toggle in the wrong direction.
      val onClick = remember(on, chosen, t) { { printerState.value = printerState.value.copy(orderTypes = if (on) chosen - t else chosen + t) } }
      Pill(tr(label), on, height = 32.dp, onClick = onClick)
    }
  }
}
