/*
 * Renders the cash-alert controls inside a row: a checkbox bound to the cash flag and a numeric
 * input for the minimum amount, shown with sym. Both read and replace the shared OAEdit in e.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.wt

/** Cash-event toggle with its minimum-amount input. */
internal class OwnerAlertsCashRow(val sym: String, val e: MutableState<OAEdit>) {
    @Composable fun RowScope.Content() {
        // Each change writes a new copy of OAEdit back into e, so composables reading e see it;
        // weight(1f) gives the checkbox the width left beside the amount input.
        SetCheck(wt("oa_ev_cash"), e.value.cash, onChange = { e.value = e.value.copy(cash = it) }, modifier = Modifier.weight(1f))
        OANum(e.value.cashMin, sym) { e.value = e.value.copy(cashMin = it) }
    }
}
