package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fiscal receipt is only issued when the order belongs to a known branch.
private fun issueFiscalReceipt(branchId: Int?, order: OrderDto, requested: Boolean = true) {
    branchId?.let { FiscalCoordinator.fiscalizeOrder(order.id, it, requested) }
}

private fun payThenComplete(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    repo: Repository,
    order: OrderDto,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    onOrderClosedAndPaid: () -> Unit,
    branchId: Int?,
    needShiftRetry: MutableState<(() -> Unit)?>,
    method: String,
    afterShift: Boolean = false,
    fiscalPrint: Boolean = false,
) {
    // Ignores repeat taps while a payment is in flight.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // 1) Mark paid
        when (val p = repo.orderPaymentUpdate(order.id, "paid", method)) {
            is ApiResult.Error -> {
                // Without a branch, a missing shift is shown as a plain error.
                if (p.code == "need_cash_shift" && branchId != null) {
                    // Storing the retry instead of toasting lets the caller open a cash shift and
                    // re-run payment; afterShift switches the success message.
                    needShiftRetry.value = { payThenComplete(scope, busy, repo, order, onChanged, onDismiss, onOrderClosedAndPaid, branchId, needShiftRetry, method, afterShift = true, fiscalPrint = fiscalPrint) }
                    // Cleared before returning so the retry is not swallowed by the busy guard.
                    busy.value = false
                    return@launch
                }
                Toast.show(p.message); busy.value = false; return@launch
            }
            is ApiResult.Success -> Unit
        }
        // Runs once payment succeeds, whether or not closing the order below succeeds.
        issueFiscalReceipt(branchId, order, fiscalPrint)
        // 2) Then close as done.
        when (val s = repo.orderStatusUpdate(order.id, "done")) {
            is ApiResult.Success -> {
                onChanged(); onDismiss(); onOrderClosedAndPaid()
                Toast.show(tr(if (afterShift) "cash_opened_paid" else "order_closed_paid"))
            }
            is ApiResult.Error -> Toast.show(s.message)
        }
        busy.value = false
    }
}
