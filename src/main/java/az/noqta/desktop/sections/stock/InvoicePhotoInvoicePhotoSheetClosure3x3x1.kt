/*
 * Wraps the sheet's receive action as a callback for `invoicePhotoSheetReceive`. It mixes two
 * kinds of input. The ready rows, their gross total, `discK` and `branchId` are plain values fixed
 * when the closure is built. Payment, supplier, invoice and file fields are live state objects.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Runs the sheet's receive step for the ready rows. */
internal class InvoicePhotoInvoicePhotoSheetClosure3x3x1(
    private val ready: List<IpRow>,
    private val readyGross: Double,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val payStatus: MutableState<String>,
    private val supplierId: MutableState<Int>,
    private val error: MutableState<String?>,
    private val payAmount: MutableState<String>,
    private val discK: Double,
    private val payMethod: MutableState<String>,
    private val ops: InvoicePhotoOps,
    private val branchId: Int,
    private val aiFiles: SnapshotStateList<String>,
    private val moreFiles: SnapshotStateList<String>,
    private val onDone: (String) -> Unit,
    private val invNo: MutableState<String>,
    private val invDate: MutableState<LocalDate?>,
    private val incl: MutableState<Boolean>,
    private val discount: MutableState<String>,
    private val refused: MutableState<String?>,
) : () -> Unit {
    /**
     * Because `ready`, `readyGross` and `discK` are captured values, the sheet must build a new
     * closure whenever they change. Otherwise this call would pass the old ones.
     */
    override fun invoke() = invoicePhotoSheetReceive(
        ready,
        readyGross,
        scope,
        busy,
        payStatus,
        supplierId,
        error,
        payAmount,
        discK,
        payMethod,
        ops,
        branchId,
        aiFiles,
        moreFiles,
        onDone,
        invNo,
        invDate,
        incl,
        discount,
        refused,
    )
}
