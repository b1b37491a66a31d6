/*
 * Wraps the sheet's retake action as a callback that passes the shared rows, pages, result and
 * error state to `invoicePhotoSheetRetake`.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Runs the sheet's retake step. */
internal class InvoicePhotoInvoicePhotoSheetClosure3x2x1(
    private val rows: SnapshotStateList<IpRow>,
    private val pages: SnapshotStateList<IpPage>,
    private val result: MutableState<IpResult?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = invoicePhotoSheetRetake(rows, pages, result, error)
}
