package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors only read or write Compose state. Each write triggers recomposition of the
 * composables that read it.
 */
private fun getSearch(searchState: MutableState<String>): String {
    return searchState.value
}

private fun setSearch(searchState: MutableState<String>, s: String) {
    searchState.value = s
}

private fun getSheet(sheetState: MutableState<StockSheet?>): StockSheet? {
    return sheetState.value
}

internal fun setSheet(sheetState: MutableState<StockSheet?>, sheet: StockSheet?) {
    sheetState.value = sheet
}

private fun getConfirm(confirmState: MutableState<SConfirmReq?>): SConfirmReq? {
    return confirmState.value
}

internal fun setConfirm(confirmState: MutableState<SConfirmReq?>, req: SConfirmReq?) {
    confirmState.value = req
}

private fun getApproval(approvalState: MutableState<SApproval?>): SApproval? {
    return approvalState.value
}

private fun setApproval(approvalState: MutableState<SApproval?>, approval: SApproval?) {
    approvalState.value = approval
}

private fun getFirstWh(firstWhState: MutableState<Boolean>): Boolean {
    return firstWhState.value
}

private fun setFirstWh(firstWhState: MutableState<Boolean>, z: Boolean) {
    firstWhState.value = z
}

// Asks for confirmation, then writes off the expiring lot (with approval if the server requires one).
internal fun writeOffLot(
    scope: CoroutineScope,
    approvalState: MutableState<SApproval?>,
    model: StockModel,
    confirmState: MutableState<SConfirmReq?>,
    l: SExpiry,
) {
    // Nothing is posted here. The write-off runs only from the confirmation's action lambda, after
    // the user accepts.
    setConfirm(
        confirmState,
        SConfirmReq(
            wt("exp_writeoff"),
            wt("exp_writeoff_confirm", l.name, SF.q(l.qty) + " " + l.unit),
            wt("exp_writeoff"),
            true,
        ) {
            // The note is the formatted expiry date, with " · " and the lot number appended only
            // when the lot number is non-empty. A lot without a number gets the date alone.
            val note = wt("exp_note", SF.dmy(l.expires)) + if (l.lotNo.isEmpty()) "" else " · " + l.lotNo
            // If the server asks for approval, the pending request is stored in approvalState for
            // the screen to show. The toast and reload below run only from the success callback.
            postWithApproval(
                scope,
                { setApproval(approvalState, it) },
                writeOffLotBlock(model, l, note),
            ) {
                Toast.show(wt("exp_written_off"))
                model.reload()
            }
        },
    )
}

private fun sheetDoneWithMessage(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) {
    // The sheet is cleared first, then the toast is shown, then the model reloads. Every sheetDone
    // variant keeps this order, and sheetDoneReload only skips the toast.
    setSheet(sheetState, null)
    Toast.show(msg)
    model.reload()
}

private fun sheetDoneAdjusted(model: StockModel, sheetState: MutableState<StockSheet?>) {
    setSheet(sheetState, null)
    Toast.show(wt("stock_adjust_success"))
    model.reload()
}

private fun sheetDoneMoved(model: StockModel, sheetState: MutableState<StockSheet?>) {
    setSheet(sheetState, null)
    Toast.show(wt("wh_moved"))
    model.reload()
}

private fun sheetDoneReload(model: StockModel, sheetState: MutableState<StockSheet?>) {
    setSheet(sheetState, null)
    model.reload()
}

private fun sheetDoneWithMessage2(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) {
    setSheet(sheetState, null)
    Toast.show(msg)
    model.reload()
}

private fun sheetDoneWithMessage3(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) {
    setSheet(sheetState, null)
    Toast.show(msg)
    model.reload()
}

internal fun getNaming(namingState: MutableState<SStockCat?>): SStockCat? {
    return namingState.value
}

internal fun setNaming(namingState: MutableState<SStockCat?>, cat: SStockCat?) {
    namingState.value = cat
}

private fun getAdding(addingState: MutableState<Boolean>): Boolean {
    return addingState.value
}

internal fun setAdding(addingState: MutableState<Boolean>, z: Boolean) {
    addingState.value = z
}

internal fun getName(nameState: MutableState<String>): String {
    return nameState.value
}

private fun setName(nameState: MutableState<String>, s: String) {
    nameState.value = s
}

private fun getBusy(busyState: MutableState<Boolean>): Boolean {
    return busyState.value
}

internal fun setBusy(busyState: MutableState<Boolean>, z: Boolean) {
    busyState.value = z
}

private fun getError(errorState: MutableState<String?>): String? {
    return errorState.value
}

internal fun setError(errorState: MutableState<String?>, s: String?) {
    errorState.value = s
}

private fun startCatSave(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    model: StockModel,
    namingState: MutableState<SStockCat?>,
    nameState: MutableState<String>,
    addingState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    // Busy is raised before launching, so it is already true when the save block starts running.
    setBusy(busyState, true)
    scope.launch(block = saveCategoryBlock(model, namingState, nameState, addingState, errorState, busyState))
}

private fun assignCategory(model: StockModel, row: SStockRow, cat: Int) {
    model.assignCat(row, cat)
}

private fun getWh(whState: MutableState<Int>): Int {
    return whState.value
}
