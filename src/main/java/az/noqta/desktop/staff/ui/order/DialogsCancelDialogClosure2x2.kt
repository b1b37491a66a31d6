/*
 * Renders every entry of CANCEL_REASONS as a pill, translating only the label, and marks the pill
 * whose key equals the reason currently held in reasonKey; clicking a pill stores its key through
 * setCancelReason.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.Pill

internal class DialogsCancelDialogClosure2x2(private val reasonKey: MutableState<String>) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
  @Composable
  override fun invoke(p1: FlowRowScope) {
    CANCEL_REASONS.forEach { (key, label) ->
          Pill(label = tr(label), selected = cancelReasonValue(reasonKey) == key, onClick = {
            setCancelReason(reasonKey, key)
          })
        }
  }
}
