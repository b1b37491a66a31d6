/*
 * Wraps the sheet's action for creating the supplier typed into its form as a callback. It hands
 * the name and phone fields, busy flag, supplier list, selected id, error and form-visibility
 * state to `invoicePhotoSheetCreateTypedSupplier`.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Runs the sheet's step that creates the supplier typed into the form. */
internal class InvoicePhotoInvoicePhotoSheetClosure4x10x3x1(
    private val scope: CoroutineScope,
    private val supName: MutableState<String>,
    private val supBusy: MutableState<Boolean>,
    private val ops: InvoicePhotoOps,
    private val supPhone: MutableState<String>,
    private val suppliers: MutableState<List<SSupplier>>,
    private val supplierId: MutableState<Int>,
    private val error: MutableState<String?>,
    private val supForm: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Every state here is shared with the sheet, so updates made by the called function appear in
     * the form directly.
     */
    override fun invoke() = invoicePhotoSheetCreateTypedSupplier(
        scope,
        supName,
        supBusy,
        ops,
        supPhone,
        suppliers,
        supplierId,
        error,
        supForm,
    )
}
