/*
 * Renders the payment parts as key-value rows, each with a translated method label and its
 * formatted amount. A bold line with the amount still due follows the rows.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.PayPartDto
import az.noqta.desktop.staff.ui.Kv
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

internal class DialogsPayDialogClosure11x3(
    private val parts: List<PayPartDto>,
    private val due: Double,
    private val payCashback: Boolean,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        parts.forEach { p ->
            val base = when (p.method) {
                "account" -> tr("payment_account")
                "card" -> tr("payment_card")
                "cert" -> tr("payment_cert")
                "debt" -> tr("order_payment_method_debt")
                "bonus" -> if (payCashback) tr("payment_cashback") else tr("payment_bonus")
                else -> tr("payment_cash")
            }
            // A non-blank gift code is appended after a space, so a cert part with code AB12 reads
            // as the cert label followed by AB12.
            val label = if (p.gift_code.isNullOrBlank()) base else "$base ${p.gift_code}"
            Kv(label, formatAzn(p.amount))
        }
        Text(tr("pay_due_is", formatAzn(due)), style = inter(14.sp, FontWeight.Bold, NQ.tealText))
    }
}
