/*
 * Shows a guest's payment figures as label/value rows, chosen by the payment method currently held
 * in methodDelegate. For "bonus", it shows either a cashback balance or the points balance with
 * the bonus cap. Any other method shows the account balance, an optional limit and the available
 * amount. Balance turns red below zero; cashback, bonus cap and available turn red at zero or
 * below.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.GuestPayInfoDto
import az.noqta.desktop.staff.ui.Kv
import az.noqta.desktop.staff.ui.fmt2
import az.noqta.desktop.ui.kit.NQ

internal class DialogsPayDialogClosure11x15x1(
    val guest: GuestPayInfoDto,
    val payCashback: Boolean,
    val methodDelegate: MutableState<String>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // A missing name shows a dash, and a missing phone shows nothing after the separator.
        Kv(tr("gp_guest"), "${guest.name ?: "—"} · ${guest.phone ?: ""}")
        if (methodDelegate.value == "bonus") {
            // The cashback view is used when the guest's bonus kind is "cashback" or when
            // payCashback is set, whatever the bonus kind.
            if (guest.bonus?.kind == "cashback" || payCashback) {
                Kv(
                    label = tr("payment_cashback"),
                    value = formatAzn(guest.points),
                    color = if (guest.points <= 0) NQ.red else NQ.black,
                )
            } else {
                Kv(tr("gp_points"), fmt2(guest.points))
                val max = guest.bonus?.max_amount ?: 0.0
                // With no bonus data, the cap amount falls back to 0, which shows in red, and the
                // percentage falls back to 50.
                val pct = guest.bonus?.max_pct ?: 50.0
                // Whole percentages drop the decimal part: 50.0 prints as "50", while 12.5 stays
                // "12.5".
                val pctStr = if (pct % 1.0 == 0.0) pct.toInt().toString() else pct.toString()
                Kv(
                    label = tr("gp_bonus_max", pctStr),
                    value = formatAzn(max),
                    color = if (max <= 0) NQ.red else NQ.black,
                )
            }
        } else {
            Kv(
                label = tr("gp_balance"),
                value = formatAzn(guest.acc_balance),
                color = if (guest.acc_balance < 0) NQ.red else NQ.black,
            )
            // The limit row appears only when a positive credit limit exists.
            if (guest.acc_limit > 0) Kv(tr("gp_limit"), formatAzn(guest.acc_limit))
            Kv(
                label = tr("gp_available"),
                value = formatAzn(guest.available),
                color = if (guest.available <= 0) NQ.red else NQ.black,
            )
        }
    }
}
