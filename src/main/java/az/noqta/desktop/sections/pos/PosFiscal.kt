package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import com.google.gson.JsonObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.NetworkMonitor
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.remote.FiscalOrderStatus
import az.noqta.desktop.staff.fiscal.FiscalUiState
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * POS-dan fiskallaşdırma siqnalı [FiscalCoordinator]-a ötürülür.
 *
 *  - [afterPaid]: ödənmiş sifariş fiskallaşdırılır, [requested] olduğu kimi ötürülür.
 *  - [afterReturn]: qaytarışın fiskal vəziyyəti 'pending' qaldıqda qaytarış fiskallaşdırılır.
 */
object PosFiscal {
    fun afterPaid(orderId: String, branchId: Int, requested: Boolean) {
        // The requested flag is passed through unchanged; this layer does not decide whether
        // fiscalization goes ahead.
        FiscalCoordinator.fiscalizeOrder(orderId, branchId, requested)
    }

    fun afterReturn(result: JsonObject, branchId: Int) {
        val returnId = i(result, "return_id")
        // Only a return whose fiscal status is still "pending" and that has a positive return_id
        // is fiscalized; any other status, or an id of zero or less, is ignored.
        if (s(result, "fiscal") == "pending" && returnId > 0) {
            // The return is sent as "x" followed by its id, so return 42 becomes "x42". No
            // requested flag is passed here, unlike in afterPaid.
            FiscalCoordinator.fiscalizeOrder("x$returnId", branchId)
        }
    }
}

/**
 * Business-build bootstrap: starts the network monitor and the fiscal
 * coordinator, collects the coordinator's events, and configures automatic
 * fiscalization for the current branch.
 */
@Composable
fun BiznesServices(branchId: Int?) {
    // This runs once per composition entry. A later branch change does not restart either service.
    LaunchedEffect(Unit) {
        NetworkMonitor.start()
        FiscalCoordinator.start()
    }
    LaunchedEffect(Unit) {
        // Events are shown as toasts for as long as this composable stays in the composition.
        FiscalCoordinator.events.collect(PosFiscalBiznesServicesClosure2x1x1)
    }
    // This is keyed on branchId, so a branch change reconfigures auto mode; leaving clears it.
    DisposableEffect(branchId) {
        FiscalCoordinator.configureAuto(branchId)
        PosFiscalBiznesServicesLambdaLambdaInlinedOnDisposeClosure4x3x1()
    }
}

/**
 * The fiscal-receipt block rendered inside a paid order's detail: shows the
 * live or server-side receipt state and offers to issue, retry or refund.
 */
@Composable
fun FiscalReceiptBlock(order: Order, branchId: Int, canRefund: Boolean, onRefund: () -> Unit) {
    val fiscalEnabled = remember(branchId) { mutableStateOf(false) }
    val serverStatus = remember(order.id) { mutableStateOf<FiscalOrderStatus?>(null) }
    val fiscalStates by FiscalCoordinator.states.collectAsState()
    val live = fiscalStates[order.id]
    // This is seeded from the cache so the first frame already has a value. The effect below
    // refreshes it.
    val selectiveTill = remember(branchId) { mutableStateOf(FiscalCoordinator.selectiveCached(branchId)) }

    LaunchedEffect(branchId) {
        fiscalEnabled.value = FiscalCoordinator.isEnabled(branchId)
        selectiveTill.value = FiscalCoordinator.selectiveCached(branchId)
    }
    // Server truth: whenever this order's state changes, re-fetch receipt + refund.
    LaunchedEffect(order.id, order.paymentStatus, fiscalEnabled.value, live?.javaClass) {
        // While a fiscalization is running the server status is still changing, so the fetch
        // waits. Keying on the state's class rather than the state itself refetches on transitions
        // such as Running to Ok, not on every new Failed message.
        if (fiscalEnabled.value && live !is FiscalUiState.Running) {
            (StaffNet.repository.fiscalOrderStatus(order.id) as? ApiResult.Success)
                ?.let { serverStatus.value = it.data }
        }
    }
    // This return sits after the effects so they keep running, and fiscalEnabled can turn true,
    // even while nothing is drawn.
    if (!fiscalEnabled.value || !order.paid) return

    // This is remembered per order and branch so the button keeps the same callback across
    // recompositions.
    val issue = remember(order, branchId) {
        { FiscalCoordinator.fiscalizeOrder(order.id, branchId) }
    }
    val receipt = serverStatus.value?.sale
    val refund = serverStatus.value?.refund
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Captioned apart from the order totals above it; the caption names
        // the operation.
        PosCaption(tr("fiscal_receipt_header"))
        // Branch order matters. Live coordinator state wins over server state, except where a
        // branch defers to receipt or refund data from the server.
        when {
            live is FiscalUiState.Running -> Text(
                tr("fiscal_receipt_pending"),
                style = inter(13.5.sp, FontWeight.Medium, NQ.tealText),
            )
            // NotRequested with an ok server receipt falls through to the receipt branches, so a
            // receipt printed earlier is still shown.
            live is FiscalUiState.NotRequested && receipt?.ok != true -> {
                // No receipt was requested: say so, and the offer to print remains.
                Text(tr("fiscal_not_printed"), style = inter(13.5.sp, color = NQ.gray))
                DButton(tr("fiscal_issue"), Icons.Outlined.Receipt,
                    kind = BtnKind.Teal, onClick = issue)
            }
            live is FiscalUiState.Failed -> {
                val message = if (live.uncertain) tr("fiscal_receipt_uncertain")
                else tr("fiscal_receipt_failed", live.message)
                Text(message, style = inter(13.5.sp, color = NQ.red))
                DButton(tr("fiscal_retry"), Icons.Outlined.Refresh, onClick = issue)
            }
            // A fresh Ok shows no refund button. That button appears only once the server status
            // reports the sale receipt as ok.
            live is FiscalUiState.Ok && refund?.ok != true -> Text(
                tr("fiscal_receipt_issued", live.outcome.doc_number ?: "?"),
                style = inter(13.5.sp, FontWeight.Medium, NQ.tealText),
            )
            refund?.ok == true -> Text(
                tr("fiscal_refunded", refund.doc_number ?: "?"),
                style = inter(13.5.sp, color = NQ.gray),
            )
            receipt?.ok == true -> {
                Text(
                    tr("fiscal_receipt_issued", receipt.doc_number ?: "?"),
                    style = inter(13.5.sp, FontWeight.Medium, NQ.tealText),
                )
                if (canRefund) {
                    DButton(tr("fiscal_refund"), Icons.AutoMirrored.Outlined.Undo, onClick = onRefund)
                }
            }
            receipt != null -> {
                // A server status of "running" with no live Running state has no local job behind
                // it, so it is reported as uncertain and offered a retry.
                val uncertain = receipt.status == "uncertain" || receipt.status == "running"
                val message = if (uncertain) tr("fiscal_receipt_uncertain")
                else tr("fiscal_receipt_failed", receipt.message ?: "")
                Text(message, style = inter(13.5.sp, color = NQ.red))
                DButton(tr("fiscal_retry"), Icons.Outlined.Refresh, onClick = issue)
            }
            else -> {
                // Outside selective mode the issue button appears alone, with no "not printed"
                // caption.
                if (selectiveTill.value) {
                    Text(tr("fiscal_not_printed"), style = inter(13.5.sp, color = NQ.gray))
                }
                DButton(tr("fiscal_issue"), Icons.Outlined.Receipt,
                    kind = BtnKind.Teal, onClick = issue)
            }
        }
    }
}
