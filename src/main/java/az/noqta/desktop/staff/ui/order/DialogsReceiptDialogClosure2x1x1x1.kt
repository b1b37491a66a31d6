/*
 * Prints an order receipt inside a coroutine. It fetches the receipt data from the repository,
 * loads the logo and QR assets, and passes a renderer to PrintService.precheck, which supplies the
 * paper width in mm. The outcome goes into the status text.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.printing.PrintService
import az.noqta.desktop.staff.printing.ReceiptAssets
import az.noqta.desktop.staff.printing.ReceiptRenderer

import kotlinx.coroutines.CoroutineScope

internal class DialogsReceiptDialogClosure2x1x1x1(
    private val repo: Repository,
    private val orderId: String,
    private val orderType: String,
    private val status: MutableState<String?>,
    private val printing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (val r = repo.receiptData(orderId, "receipt")) {
            is ApiResult.Success -> {
                val data = r.data
                val logo = ReceiptAssets.logo(data.logo)
                val q = ReceiptAssets.qr(data.qr)
                val out = PrintService.precheck(orderType, 1, orderId, "receipt") {
                    ReceiptRenderer.fromData(it.paperMm, data, logo, q)
                }
                // No printers gives the no-printer message and a successful print gives the
                // printed message. A failed print with printers present leaves status null.
                status.value = if (out.printers == 0) tr("precheck_no_printer") else if (out.ok) tr("rc_printed") else null
                // Both branches clear printing, so the busy state ends whatever the result is.
                printing.value = false
            }
            else -> {
                // Any result that isn't a success has its error message shown as the status.
                status.value = (r as ApiResult.Error).message
                printing.value = false
            }
        }
    }
}
