/*
 * Renders one guest's account row: the name, the balance coloured by its sign, an optional limit
 * line, and up to three action buttons. The buttons do not act directly. Each writes this guest
 * into one of three caller-owned MutableState slots, and whatever reads that state decides what
 * happens next.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
internal fun ColumnScope.AccountsMktCardContent(
    canTopup: Boolean,
    guest: AccGuest,
    canLimit: Boolean,
    topupState: MutableState<AccGuest?>,
    limitOfState: MutableState<AccGuest?>,
    statementOfState: MutableState<AccGuest?>,
) {
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the buttons leave, so the buttons keep
        // their natural size on the right.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(guest.title, style = inter(14.sp, FontWeight.Bold, NQ.black))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A balance below zero shows in red, and zero or above shows in green; for
                // example, -5.0 is red and 0.0 is green.
                Text(
                    guest.balanceText,
                    style = inter(13.sp, FontWeight.SemiBold, if (guest.balance < 0.0) NQ.red else NQ.green),
                )
                // The limit and available line appears only when the limit is strictly positive,
                // so a zero or negative limit hides it.
                if (guest.limit > 0.0) {
                    Text(
                        "${wt("gp_limit")}: ${Mkt.money(guest.limit)} · ${wt("gp_available")}: ${Mkt.money(guest.available)}",
                        style = inter(12.5.sp, color = NQ.gray),
                    )
                }
            }
        }
        if (canTopup) {
            // A negative balance relabels the same top-up action as paying debt; topupState
            // receives the same guest either way.
            val topupLabel = if (guest.balance < 0.0) wt("ac_pay_debt") else wt("ac_topup")
            DButton(
                topupLabel, Icons.Outlined.AddCircleOutline, BtnKind.Primary,
                onClick = { topupState.value = guest },
            )
        }
        if (canLimit) {
            DButton(
                wt("ac_limit"), Icons.Outlined.CreditCard,
                onClick = { limitOfState.value = guest },
            )
        }
        // The statement button always shows, unlike the two buttons gated by canTopup and
        // canLimit.
        DButton(
            wt("ac_statement"), Icons.AutoMirrored.Outlined.ReceiptLong,
            onClick = { statementOfState.value = guest },
        )
    }
}
