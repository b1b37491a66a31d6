package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/**
 * Writing a MutableState value triggers recomposition of every reader, so setters should only be
 * called with a changed value where that matters.
 */
private fun setError(errorDelegate: MutableState<String?>, value: String?) {
    errorDelegate.value = value
}

private fun getRefused(refusedDelegate: MutableState<String?>): String? = refusedDelegate.value

private fun setRefused(refusedDelegate: MutableState<String?>, value: String?) {
    refusedDelegate.value = value
}

private fun getResult(resultDelegate: MutableState<IpResult>): IpResult = resultDelegate.value

private fun setResult(resultDelegate: MutableState<IpResult>, result: IpResult) {
    resultDelegate.value = result
}

private fun getSuppliers(suppliersDelegate: MutableState<List<SSupplier>>): List<SSupplier> = suppliersDelegate.value

private fun setSuppliers(suppliersDelegate: MutableState<List<SSupplier>>, suppliers: List<SSupplier>) {
    suppliersDelegate.value = suppliers
}

/**
 * Internal rather than private, so the ingredient list can be read and replaced from other files
 * in this module.
 */
internal fun getIngs(ingsDelegate: MutableState<List<SIng>>): List<SIng> = ingsDelegate.value

internal fun setIngs(ingsDelegate: MutableState<List<SIng>>, ings: List<SIng>) {
    ingsDelegate.value = ings
}

/**
 * The supplier id is compared with SSupplier.id in vatFor; a value matching no supplier leaves the
 * VAT at "none" unless the code itself is allowed.
 */
private fun getSupplierId(supplierIdDelegate: MutableState<Int>): Int = supplierIdDelegate.value

private fun setSupplierId(supplierIdDelegate: MutableState<Int>, id: Int) {
    supplierIdDelegate.value = id
}

// Invoice header state: number, date and the inclusive flag.
private fun getInvNo(invNoDelegate: MutableState<String>): String = invNoDelegate.value

private fun setInvNo(invNoDelegate: MutableState<String>, value: String) {
    invNoDelegate.value = value
}

private fun getInvDate(invDateDelegate: MutableState<LocalDate>): LocalDate = invDateDelegate.value

private fun setInvDate(invDateDelegate: MutableState<LocalDate>, date: LocalDate) {
    invDateDelegate.value = date
}

private fun getIncl(inclDelegate: MutableState<Boolean>): Boolean = inclDelegate.value

private fun setIncl(inclDelegate: MutableState<Boolean>, flag: Boolean) {
    inclDelegate.value = flag
}

/**
 * A non-null row means a create action is in progress for that line; null means none.
 */
private fun getCreating(creatingDelegate: MutableState<IpRow?>): IpRow? = creatingDelegate.value

private fun setCreating(creatingDelegate: MutableState<IpRow?>, row: IpRow?) { creatingDelegate.value = row }

private fun getSupBusy(supBusyDelegate: MutableState<Boolean>): Boolean = supBusyDelegate.value

private fun setSupBusy(supBusyDelegate: MutableState<Boolean>, flag: Boolean) { supBusyDelegate.value = flag }

/**
 * Discount and the pay fields are kept as raw text so partial input typed in a field survives
 * until it is parsed.
 */
private fun getDiscount(discountDelegate: MutableState<String>): String = discountDelegate.value

private fun setDiscount(discountDelegate: MutableState<String>, value: String) {
    discountDelegate.value = value
}

private fun getPayStatus(payStatusDelegate: MutableState<String>): String = payStatusDelegate.value

private fun setPayStatus(payStatusDelegate: MutableState<String>, value: String) {
    payStatusDelegate.value = value
}

private fun getPayAmount(payAmountDelegate: MutableState<String>): String = payAmountDelegate.value

private fun setPayAmount(payAmountDelegate: MutableState<String>, value: String) {
    payAmountDelegate.value = value
}

private fun getPayMethod(payMethodDelegate: MutableState<String>): String = payMethodDelegate.value

private fun setPayMethod(payMethodDelegate: MutableState<String>, value: String) {
    payMethodDelegate.value = value
}

private fun getAttaching(attachingDelegate: MutableState<Boolean>): Boolean = attachingDelegate.value

private fun setAttaching(attachingDelegate: MutableState<Boolean>, flag: Boolean) {
    attachingDelegate.value = flag
}

// Supplier form state: open flag, name and phone.
private fun getSupForm(supFormDelegate: MutableState<Boolean>): Boolean = supFormDelegate.value

private fun setSupForm(supFormDelegate: MutableState<Boolean>, flag: Boolean) {
    supFormDelegate.value = flag
}

private fun getSupName(supNameDelegate: MutableState<String>): String = supNameDelegate.value

private fun setSupName(supNameDelegate: MutableState<String>, value: String) {
    supNameDelegate.value = value
}

private fun getSupPhone(supPhoneDelegate: MutableState<String>): String = supPhoneDelegate.value

private fun setSupPhone(supPhoneDelegate: MutableState<String>, value: String) {
    supPhoneDelegate.value = value
}

// The given VAT code when it is an allowed buy VAT; else the selected supplier's VAT when allowed;
// else "none".
private fun vatFor(
    suppliersDelegate: MutableState<List<SSupplier>>, supplierIdDelegate: MutableState<Int>, v: String,
): String = v.takeIf { it in StockInfo.buyVats }
    ?: getSuppliers(suppliersDelegate).firstOrNull { it.id == getSupplierId(supplierIdDelegate) }?.terms?.vat?.takeIf { it in StockInfo.buyVats }
    ?: "none"

/**
 * A fresh line starts with quantity "1", the blank line from blankLine(), id 0 and the VAT from
 * vatFor with an empty code. An empty code is never in buyVats, so the supplier's VAT or "none" is
 * used.
 */
private fun newRow(
    suppliersDelegate: MutableState<List<SSupplier>>, supplierIdDelegate: MutableState<Int>,
): IpRow =
    IpRow(
        blankLine(), 0, "1", "", "", true, "",
        vatFor(suppliersDelegate, supplierIdDelegate, ""),
    )

// Best-effort supplier and ingredient loads: a failed read leaves the current list unchanged.
private suspend fun loadLists(
    ops: InvoicePhotoOps,
    suppliersDelegate: MutableState<List<SSupplier>>, ingsDelegate: MutableState<List<SIng>>,
) {
    // runCatching also catches CancellationException, so a cancelled scope still goes on to the
    // ingredient load instead of stopping here.
    runCatching { ops.suppliers() }.getOrNull()?.let { setSuppliers(suppliersDelegate, it) }
    // This load runs even when the supplier load failed; each list is replaced only by its own
    // successful result.
    runCatching { ops.ingredients() }.getOrNull()?.let { setIngs(ingsDelegate, it) }
}
