package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Marks the order paid; on a missing cash shift it stores a retry that pays again once the shift is open. */
private fun orderDetailDialogPayNow(
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    repo: Repository,
    order: OrderDto,
    onChanged: () -> Unit,
    branchId: Int?,
    needShiftRetryDelegate: MutableState<(() -> Unit)?>,
    method: String,
    afterShift: Boolean = false,
) {
    // Taps while a request is in flight are ignored, so the order is not updated twice.
    if (isBusy(busyDelegate)) return
    setBusy(busyDelegate, true)
    scope.launch {
        when (val r = repo.orderPaymentUpdate(order.id, "paid", method)) {
            is ApiResult.Success -> {
                issueFiscalReceipt(branchId, order, false)
                onChanged()
                if (afterShift) Toast.show(tr("cash_opened_paid"))
            }
            is ApiResult.Error -> {
                // Without a branch there is nothing to open a shift for, so the server message is
                // shown instead.
                if (r.code == "need_cash_shift" && branchId != null) {
                    // The retry is stored, not run; it calls again with afterShift = true so a
                    // later success toasts that the shift was opened and the order paid.
                    setNeedShiftRetry(needShiftRetryDelegate) {
                        orderDetailDialogPayNow(
                            scope,
                            busyDelegate,
                            repo,
                            order,
                            onChanged,
                            branchId,
                            needShiftRetryDelegate,
                            method,
                            afterShift = true,
                        )
                    }
                } else {
                    Toast.show(r.message)
                }
            }
        }
        // Busy is cleared after every outcome, so the stored retry can pass the busy check when it
        // runs later.
        setBusy(busyDelegate, false)
    }
}

// --- Guest / G-card prompt state ----

private fun getAskThen(askThenDelegate: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return askThenDelegate.value
}

private fun setAskThen(askThenDelegate: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    askThenDelegate.value = value
}

private fun isAskGuest(askGuestDelegate: MutableState<Boolean>): Boolean {
    return askGuestDelegate.value
}

private fun setAskGuest(askGuestDelegate: MutableState<Boolean>, value: Boolean) {
    askGuestDelegate.value = value
}

private fun isAskScan(askScanDelegate: MutableState<Boolean>): Boolean {
    return askScanDelegate.value
}

private fun setAskScan(askScanDelegate: MutableState<Boolean>, value: Boolean) {
    askScanDelegate.value = value
}

private fun isScanBusy(scanBusyDelegate: MutableState<Boolean>): Boolean {
    return scanBusyDelegate.value
}

private fun setScanBusy(scanBusyDelegate: MutableState<Boolean>, value: Boolean) {
    scanBusyDelegate.value = value
}

private fun getScanError(scanErrorDelegate: MutableState<String?>): String? {
    return scanErrorDelegate.value
}

private fun setScanError(scanErrorDelegate: MutableState<String?>, value: String?) {
    scanErrorDelegate.value = value
}

private fun getThenPay(thenPayDelegate: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return thenPayDelegate.value
}

private fun setThenPay(thenPayDelegate: MutableState<(() -> Unit)?>, value: (() -> Unit)?) {
    thenPayDelegate.value = value
}

/**
 * Runs the action at once, with no prompt.
 */
private fun withStampAsk(action: () -> Unit) {
    action()
}

/** A G-card was scanned: look it up, attach it to the order, then continue (pay). */
private fun orderDetailDialogScanned(
    scope: CoroutineScope,
    scanBusyDelegate: MutableState<Boolean>,
    scanErrorDelegate: MutableState<String?>,
    repo: Repository,
    branchId: Int?,
    order: OrderDto,
    onChanged: () -> Unit,
    askScanDelegate: MutableState<Boolean>,
    thenPayDelegate: MutableState<(() -> Unit)?>,
    code: String,
) {
    setScanBusy(scanBusyDelegate, true)
    // A previous error is cleared so it does not linger over the new lookup.
    setScanError(scanErrorDelegate, null)
    scope.launch {
        // A null branch is sent as "0".
        when (val g = repo.guestLookupBySerial((branchId ?: 0).toString(), code)) {
            is ApiResult.Error -> setScanError(scanErrorDelegate, tr("scan_guest_not_found"))
            is ApiResult.Success -> {
                // A blank serial falls back to the scanned code; that value goes in as last4 with
                // an empty full phone.
                val phone0 = g.data.serial.ifBlank { code }
                when (val r = repo.orderPhoneUpdate(order.id, fullPhone = "", last4 = phone0)) {
                    is ApiResult.Success -> {
                        setAskScan(askScanDelegate, false)
                        // The shown name falls back to the phone, then to the scanned code.
                        Toast.show(tr("gcard_attached") + " · " + g.data.name.ifBlank { g.data.phone.ifBlank { code } })
                        onChanged()
                        // The continuation (usually payment) runs once, then is cleared so a later
                        // scan does not pay again.
                        getThenPay(thenPayDelegate)?.invoke()
                        setThenPay(thenPayDelegate, null)
                    }
                    is ApiResult.Error -> setScanError(scanErrorDelegate, r.message)
                }
            }
        }
        setScanBusy(scanBusyDelegate, false)
    }
}
/** Runs an order mutation and refreshes on success, toasts errors. */
private fun orderDetailDialogRun(
    scope: CoroutineScope,
    busyDelegate: MutableState<Boolean>,
    onChanged: () -> Unit,
    block: suspend () -> ApiResult<*>,
) {
    if (isBusy(busyDelegate)) return
    setBusy(busyDelegate, true)
    scope.launch {
        when (val r = block()) {
            is ApiResult.Success -> onChanged()
            is ApiResult.Error -> Toast.show(r.message)
        }
        setBusy(busyDelegate, false)
    }
}

private fun dismissPayQr(onChanged: () -> Unit, showPayQrDelegate: MutableState<Boolean>) {
    setShowPayQr(showPayQrDelegate, false)
    onChanged()
}
