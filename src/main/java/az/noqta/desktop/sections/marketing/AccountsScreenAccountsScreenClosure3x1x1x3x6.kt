/*
 * Renders one guest account's action icons in a row. Each click writes the given guest into one of
 * three caller-owned MutableState holders, so the screen that reads those states decides what
 * follows. The two constructor flags gate the top-up and limit icons.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.wt

// Action icons for a guest account row: top-up (or pay debt), credit limit and statement.
internal class AccountsScreenAccountsScreenClosure3x1x1x3x6(
    private val canTopup: Boolean,
    private val canLimit: Boolean,
    private val topup: MutableState<AccGuest?>,
    private val limitOf: MutableState<AccGuest?>,
    private val statementOf: MutableState<AccGuest?>,
) : ComposableBridge1(), @Composable (AccGuest) -> Unit {

    @Composable
    override fun invoke(g: AccGuest) {
        Row {
            if (canTopup) {
                // The label depends on the sign of the balance, but the click always sets the same
                // topup state. A balance of -12.5 shows the pay-debt text, while 0.0 shows the
                // top-up text.
                MktIcon(Icons.Outlined.AddCircleOutline, if (g.balance < 0.0) wt("ac_pay_debt") else wt("ac_topup")) { topup.value = g }
            }
            if (canLimit) {
                MktIcon(Icons.Outlined.CreditCard, wt("ac_limit")) { limitOf.value = g }
            }
            // The statement icon has no flag check, so every row shows it.
            MktIcon(Icons.AutoMirrored.Outlined.ReceiptLong, wt("ac_statement")) { statementOf.value = g }
        }
    }
}
