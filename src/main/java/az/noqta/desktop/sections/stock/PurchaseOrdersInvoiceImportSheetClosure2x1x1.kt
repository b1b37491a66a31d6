/*
 * Packages the invoice-import receive action as a no-argument function object that, when invoked,
 * forwards every captured value to invoiceImportReceive unchanged.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * The ready list is captured once, but the form fields are shared MutableState holders, so
 * invoiceImportReceive sees whatever supplier, warehouse, invoice number, date, inclusive flag and
 * refused text they hold at call time.
 */
internal class PurchaseOrdersInvoiceImportSheetClosure2x1x1(
    private val ready: List<InvRow>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val branchId: Int,
    private val onDone: (String) -> Unit,
    private val supplierId: MutableState<Int>,
    private val wh: MutableState<Int>,
    private val invNo: MutableState<String>,
    private val invDate: MutableState<LocalDate?>,
    private val incl: MutableState<Boolean>,
    private val refused: MutableState<String>,
) : () -> Unit { override fun invoke() = invoiceImportReceive(ready, scope, busy, error, branchId, onDone, supplierId, wh, invNo, invDate, incl, refused) }
