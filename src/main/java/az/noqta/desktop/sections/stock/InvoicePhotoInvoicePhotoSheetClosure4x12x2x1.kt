/*
 * Wraps the sheet's attach-files action as a callback that passes the scope, attaching flag,
 * `ops`, extra file list and error state to `invoicePhotoSheetAttachFiles`.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/** Runs the sheet's attach-files step. */
internal class InvoicePhotoInvoicePhotoSheetClosure4x12x2x1(
    private val scope: CoroutineScope,
    private val attaching: MutableState<Boolean>,
    private val ops: InvoicePhotoOps,
    private val moreFiles: SnapshotStateList<String>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = invoicePhotoSheetAttachFiles(scope, attaching, ops, moreFiles, error)
}
