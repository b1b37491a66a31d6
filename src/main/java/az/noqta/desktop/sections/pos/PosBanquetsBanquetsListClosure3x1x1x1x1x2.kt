/*
 * Renders a banquet's row of actions as a composable lambda that receives a FlowRowScope but does
 * not use it. Most buttons only write a BqDlg variant carrying this banquet into the shared dlg
 * state, and whatever reads dlg reacts to it. The kitchen button instead calls post with the held
 * scope and tick. Printing launches on PrintJobs.scope rather than the held scope.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.SoupKitchen
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.printing.PrintJobs
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Action buttons shown in a banquet row. */
internal class PosBanquetsBanquetsListClosure3x1x1x1x1x2(
  private val b: Banquet,
  private val scope: CoroutineScope,
  private val dlg: MutableState<BqDlg?>,
  private val tick: MutableState<Int>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {

  @Composable
  override fun invoke(rowScope: FlowRowScope) {
    DButton(wt("bq_open_btn"), Icons.Outlined.PlayArrow, kind = BtnKind.Teal) { dlg.value = BqDlg.Open(b) }
    DButton(wt("bq_prepay_btn"), Icons.Outlined.Savings) { dlg.value = BqDlg.Pay(b) }
    // Refund shows only when prepaid is above zero, so a zero or negative prepayment hides it.
    if (b.prepaid > 0)
      DButton(wt("bq_refund_btn"), Icons.Outlined.Undo) { dlg.value = BqDlg.Refund(b) }
    // The label and the sent value both follow kitchenSent, so the button toggles: when already
    // sent it shows the off label and posts "0", otherwise "1".
    DButton(
      if (b.kitchenSent) wt("bq_kitchen_off") else wt("bq_kitchen_on"),
      Icons.Outlined.SoupKitchen,
    ) {
      post(
        scope,
        tick,
        "panel/banquet-update",
        mapOf("id" to b.id, "kitchen" to if (b.kitchenSent) "0" else "1"),
      )
    }
    DButton(wt("bq_print"), Icons.Outlined.Print) {
      PrintJobs.scope.launch(block = PosBanquetsBanquetsListClosure3x1x1x1x1x2x5x1x1(b))
    }
    DButton(wt("bq_edit"), Icons.Outlined.Edit) { dlg.value = BqDlg.Edit(b) }
    // Cancel uses the Ghost kind, but like Edit it only sets its BqDlg variant and sends nothing
    // itself.
    DButton(wt("bq_cancel"), Icons.Outlined.Close, kind = BtnKind.Ghost) {
      dlg.value = BqDlg.Cancel(b)
    }
  }
}
