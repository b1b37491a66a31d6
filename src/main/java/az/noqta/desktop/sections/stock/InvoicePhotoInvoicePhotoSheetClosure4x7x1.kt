/*
 * Wraps the sheet's other supplier-creation action as a callback. Unlike the typed-supplier
 * variant, it passes the read result rather than name and phone fields.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Runs the sheet's create-supplier step. */
internal class InvoicePhotoInvoicePhotoSheetClosure4x7x1(
    private val scope: CoroutineScope,
    private val result: MutableState<IpResult?>,
    private val supBusy: MutableState<Boolean>,
    private val ops: InvoicePhotoOps,
    private val suppliers: MutableState<List<SSupplier>>,
    private val supplierId: MutableState<Int>,
    private val error: MutableState<String?>,
) : () -> Unit {
    /**
     * The supplier list and selected id are shared state, so any change the call makes shows up in
     * the sheet.
     */
    override fun invoke() = invoicePhotoSheetCreateSupplier(
        scope,
        result,
        supBusy,
        ops,
        suppliers,
        supplierId,
        error,
    )
}
