package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.openFilesDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Supplier creation and file attachment actions of the invoice photo sheet, plus a row payment helper.
internal fun invoicePhotoSheetCreateSupplier(
  scope: CoroutineScope,
  resultState: MutableState<IpResult?>,
  supBusyState: MutableState<Boolean>,
  ops: InvoicePhotoOps,
  suppliersState: MutableState<List<SSupplier>>,
  supplierIdState: MutableState<Int>,
  errorState: MutableState<String?>,
) {
  // Does nothing when no recognition result is present. The busy flag is raised before the
  // coroutine starts, so the UI can show progress at once.
  val d = resultState.value ?: return
  supBusyState.value = true
  scope.launch {
    // The recognized tax id, if any, is stored as the supplier note.
    when (val r = ops.createSupplier(d.supName, d.supPhone, if (d.supTaxId.isBlank()) "" else "VÖEN ${d.supTaxId}")) {
      is ApiResult.Ok -> {
        val o = r.result.obj()
        // The new supplier is appended to the local list instead of reloading all suppliers. If
        // the server returns a blank name, the recognized name is used instead.
        suppliersState.value = suppliersState.value +
          SSupplier(o.i("id"), o.s("name").ifBlank { d.supName }, o.s("phone"), o.s("note"), null, null)
        // Selects the supplier that was just created so the sheet can use it.
        supplierIdState.value = o.i("id")
        errorState.value = null
      }
      is ApiResult.Err -> errorState.value = r.message
    }
    // Reached after either outcome, so a failed request also clears the busy flag.
    supBusyState.value = false
  }
}

/**
 * Creates a supplier from the typed name and phone. Unlike the recognized-supplier path, it sends
 * an empty note.
 */
internal fun invoicePhotoSheetCreateTypedSupplier(
  scope: CoroutineScope,
  supNameState: MutableState<String>,
  supBusyState: MutableState<Boolean>,
  ops: InvoicePhotoOps,
  supPhoneState: MutableState<String>,
  suppliersState: MutableState<List<SSupplier>>,
  supplierIdState: MutableState<Int>,
  errorState: MutableState<String?>,
  supFormState: MutableState<Boolean>,
) {
  // A name that is blank after trimming sends no request and leaves the busy flag unset.
  val n = supNameState.value.trim(); if (n.isEmpty()) return
  supBusyState.value = true
  scope.launch {
    when (val r = ops.createSupplier(n, supPhoneState.value.trim(), "")) {
      is ApiResult.Ok -> {
        val o = r.result.obj()
        suppliersState.value = suppliersState.value +
          SSupplier(o.i("id"), o.s("name").ifBlank { n }, o.s("phone"), o.s("note"), null, null)
        supplierIdState.value = o.i("id")
        // Only success clears and hides the form. On error, the typed values stay so the user can
        // retry.
        errorState.value = null; supFormState.value = false; supNameState.value = ""; supPhoneState.value = ""
      }
      is ApiResult.Err -> errorState.value = r.message
    }
    supBusyState.value = false
  }
}

internal fun invoicePhotoSheetAttachFiles(
  scope: CoroutineScope,
  attachingState: MutableState<Boolean>,
  ops: InvoicePhotoOps,
  moreFiles: SnapshotStateList<String>,
  errorState: MutableState<String?>,
) {
  val picked = openFilesDialog(wl("ii_attach"), INVOICE_ATTACH_EXTS)
  // An empty selection, such as a cancelled dialog, leaves all state unchanged.
  if (picked.isEmpty()) return
  attachingState.value = true
  scope.launch {
    // A successful result is a JSON array whose string entries are appended to moreFiles. A blank
    // error message falls back to the localized failure text.
    when (val r = ops.attach(picked)) {
      is ApiResult.Ok -> moreFiles.addAll(r.result.asJsonArray.map { it.str() })
      is ApiResult.Err -> errorState.value = r.message.ifBlank { wt("ip_failed") }
    }
    attachingState.value = false
  }
}

/**
 * Quantity times price, reduced by the fractional discount discK. For example, if pn yields 2 and
 * 5 and discK is 0.1, the result is 2 × 5 × 0.9 = 9.0.
 */
internal fun rowPaid(discK: Double, r: IpRow): Double =
  pn(r.qty) * pn(r.price) * (1 - discK)
