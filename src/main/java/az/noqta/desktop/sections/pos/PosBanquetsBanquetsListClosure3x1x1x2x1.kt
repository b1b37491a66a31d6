/*
 * Renders one banquet row inside a card column: a text column with title, date, status and free
 * balance, followed by action buttons. The buttons change no banquet data. Each one writes a BqDlg
 * variant carrying this banquet into the shared dlg state, and that write is the component's only
 * output. Only the status "cancelled" changes both the status label and whether the Keep button
 * appears.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

/** Card content for a banquet: title with date and status, free balance, Refund and (when cancelled) Keep actions. */
internal class PosBanquetsBanquetsListClosure3x1x1x2x1(
    private val banquet: Banquet,
    private val dlg: MutableState<BqDlg?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width the buttons leave, so a long title
            // ellipsizes after two lines instead of pushing the buttons out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Any status other than exactly "cancelled", including unexpected values, is
                // labelled as opened.
                Text(
                    text = "${banquet.title} · ${Banquets.dmy(banquet.schedAt)} · ${wt(if (banquet.status == "cancelled") "bq_st_cancelled" else "bq_st_opened")}",
                    style = inter(14.sp, FontWeight.SemiBold, NQ.black),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                PrepayBadge(wt("bq_free") + ": " + moneyAzn(banquet.freeBalance))
            }
            // Refund is offered whatever the status, so an opened banquet gets only this button.
            DButton(wt("bq_refund_btn"), Icons.Outlined.Undo, BtnKind.Teal, onClick = {
                dlg.value = BqDlg.Refund(banquet)
            })
            if (banquet.status == "cancelled") {
                // Keep has no BtnKind, so it takes DButton's default look.
                DButton(wt("bq_keep_btn"), Icons.Outlined.Lock, onClick = {
                    dlg.value = BqDlg.Keep(banquet)
                })
            }
        }
    }
}
