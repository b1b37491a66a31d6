/*
 * Wraps the sheet's read action as a no-argument function that can be handed out as a callback.
 * Calling it passes the captured scope, `ops` and every piece of sheet state to
 * `invoicePhotoSheetRead`.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Runs the sheet's read step. */
internal class InvoicePhotoInvoicePhotoSheetClosure3x1x1(
    private val pages: SnapshotStateList<IpPage>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val ops: InvoicePhotoOps,
    private val aiFiles: SnapshotStateList<String>,
    private val rows: SnapshotStateList<IpRow>,
    private val supplierId: MutableState<Int>,
    private val suppliers: MutableState<List<SSupplier>>,
    private val ings: MutableState<List<SIng>>,
    private val invNo: MutableState<String>,
    private val invDate: MutableState<LocalDate?>,
    private val incl: MutableState<Boolean>,
    private val discount: MutableState<String>,
    private val result: MutableState<IpResult?>,
) : () -> Unit {
    /**
     * The state objects are the same instances the sheet holds, not copies. Any value
     * `invoicePhotoSheetRead` assigns to rows, result, busy or error is therefore what the sheet
     * sees.
     */
    override fun invoke() = invoicePhotoSheetRead(
        pages,
        scope,
        busy,
        error,
        ops,
        aiFiles,
        rows,
        supplierId,
        suppliers,
        ings,
        invNo,
        invDate,
        incl,
        discount,
        result,
    )
}
