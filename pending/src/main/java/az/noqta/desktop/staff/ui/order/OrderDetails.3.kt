package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.remote.FiscalOrderStatus
import az.noqta.desktop.staff.fiscal.FiscalUiState
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Live state from this session takes precedence over the server record, so branch order matters.
 * Server fields are consulted only when live is neither Running nor Failed.
 */
@Composable
private fun FiscalReceiptBlock(
    live: FiscalUiState,
    server: FiscalOrderStatus?,
    canRefund: Boolean,
    selective: Boolean,
    onIssue: () -> Unit,
    onRefund: () -> Unit,
) {
    val sale = server?.sale
    val refund = server?.refund
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        when {
            live is FiscalUiState.Running -> Text(
                tr("fiscal_receipt_pending"),
                style = inter(13.5.sp, FontWeight.Medium, NQ.tealText),
            )
            live is FiscalUiState.Failed -> {
                Text(
                    if (live.uncertain) tr("fiscal_receipt_uncertain") else tr("fiscal_receipt_failed", live.message),
                    style = inter(13.5.sp, color = NQ.red),
                )
                DButton(tr("fiscal_retry"), Icons.Outlined.Refresh, modifier = Modifier.fillMaxWidth(), onClick = onIssue)
            }
            // This catches both a null sale and a failed sale when nothing was requested live, so
            // the failed-sale branch below runs only for other live states.
            live is FiscalUiState.NotRequested && sale?.ok != true -> {
                Text(tr("fiscal_not_printed"), style = inter(13.5.sp, color = NQ.gray))
                DButton(tr("fiscal_issue"), Icons.Outlined.Receipt, BtnKind.Teal, modifier = Modifier.fillMaxWidth(), onClick = onIssue)
            }
            // Checked before the sale so that a refunded order shows the refund number and never
            // offers another refund.
            refund?.ok == true -> Text(
                tr("fiscal_refunded", refund.doc_number ?: "?"),
                style = inter(13.5.sp, color = NQ.gray),
            )
            sale?.ok == true -> {
                Text(tr("fiscal_receipt_issued", sale.doc_number ?: "?"), style = inter(13.5.sp, FontWeight.Medium, NQ.tealText))
                if (canRefund) DButton(tr("fiscal_refund"), Icons.AutoMirrored.Outlined.Undo, modifier = Modifier.fillMaxWidth(), onClick = onRefund)
            }
            sale != null -> {
                // A server status still "running" counts as uncertain too, because its outcome is
                // unknown. Retry reuses onIssue.
                val uncertain = sale.status == "uncertain" || sale.status == "running"
                Text(
                    if (uncertain) tr("fiscal_receipt_uncertain") else tr("fiscal_receipt_failed", sale.message ?: ""),
                    style = inter(13.5.sp, color = NQ.red),
                )
                DButton(tr("fiscal_retry"), Icons.Outlined.Refresh, modifier = Modifier.fillMaxWidth(), onClick = onIssue)
            }
            else -> {
                // The text appears only in selective mode, but the issue button always shows.
                if (selective) Text(tr("fiscal_not_printed"), style = inter(13.5.sp, color = NQ.gray))
                DButton(tr("fiscal_issue"), Icons.Outlined.Receipt, BtnKind.Teal, modifier = Modifier.fillMaxWidth(), onClick = onIssue)
            }
        }
    }
}
