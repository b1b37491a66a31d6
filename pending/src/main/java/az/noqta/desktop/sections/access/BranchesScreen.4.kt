package az.noqta.desktop.sections.access

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the venue-login page for the current branch. Non-owners get the unauthorized placeholder
 * instead of the branch list, so no form is built for them.
 */
@Composable
fun VenueLoginScreen(ctx: Ctx) {
    val owner = ctx.session.isOwner
    // The branch list is loaded even when the user is not an owner. Only the rendering below is
    // gated on ownership.
    val (st, reload) = rememberBranches(owner, ctx.branchId)
    // Counter passed to the form closure. Changing it gives the form a new identity, so its fields
    // can be reset without leaving the page.
    val formKey = remember { mutableStateOf(0) }
    DPage(wt("nav_access_venue_login"), ctx.session.branchName) {
        if (!owner) AccEmpty(wt("common_unauthorized"), Icons.Outlined.Lock) else DLoad(
            st,
            reload,
            BranchesScreenVenueLoginScreenClosure1x1(ctx, reload, formKey)
        )
    }
}

/* ============================ state + actions ============================ */

private fun readBranches(branches: MutableState<Loadable<List<AccBranch>>>): Loadable<List<AccBranch>> {
    return branches.value
}

/**
 * Replacing the whole Loadable, rather than mutating the list inside it, is what lets Compose
 * observe the change and recompose.
 */
private fun writeBranches(branches: MutableState<Loadable<List<AccBranch>>>, loadable: Loadable<List<AccBranch>>) {
    branches.value = loadable
}

private fun readTick(tick: MutableState<Int>): Int {
    return tick.value
}

private fun writeTick(tick: MutableState<Int>, i: Int) {
    tick.value = i
}

private fun readSearch(search: MutableState<String>): String {
    return search.value
}

private fun writeSearch(search: MutableState<String>, s: String) {
    search.value = s
}

internal fun readSortKey(sortKey: MutableState<String>): String {
    return sortKey.value
}

internal fun writeSortKey(sortKey: MutableState<String>, s: String) {
    sortKey.value = s
}

internal fun readAsc(asc: MutableState<Boolean>): Boolean {
    return asc.value
}

internal fun writeAsc(asc: MutableState<Boolean>, z: Boolean) {
    asc.value = z
}

private fun readSheet(sheet: MutableState<BranchSheet?>): BranchSheet? {
    return sheet.value
}

internal fun writeSheet(sheet: MutableState<BranchSheet?>, value: BranchSheet?) {
    sheet.value = value
}

private fun readAskDelete(askDelete: MutableState<AccBranch?>): AccBranch? {
    return askDelete.value
}

internal fun writeAskDelete(askDelete: MutableState<AccBranch?>, branch: AccBranch?) {
    askDelete.value = branch
}

/**
 * The order is fixed: close the sheet, show the message, then reload. The list refreshes after the
 * sheet is gone, so it never renders over stale data.
 */
private fun finishBranchSheet(reload: () -> Unit, sheet: MutableState<BranchSheet?>, msg: String) {
    writeSheet(sheet, null); Toast.show(msg); reload()
}

// Closes the delete confirmation and runs the deletion in the given scope.
private fun confirmDelete(
    scope: CoroutineScope,
    askDelete: MutableState<AccBranch?>,
    b: AccBranch,
    reload: () -> Unit
) {
    // The confirmation is cleared before the coroutine starts. This lets the dialog close at once
    // and keeps a second confirm from targeting the same branch while the deletion runs.
    writeAskDelete(askDelete, null); scope.launch(block = BranchesScreenBranchesScreenClosure10x2x1x1(b, reload))
}

private fun readTitle(title: MutableState<String>): String {
    return title.value
}

private fun writeTitle(title: MutableState<String>, s: String) {
    title.value = s
}

private fun readAddress(address: MutableState<String>): String {
    return address.value
}

private fun writeAddress(address: MutableState<String>, s: String) {
    address.value = s
}

private fun readPhone(phone: MutableState<String>): String {
    return phone.value
}

private fun writePhone(phone: MutableState<String>, s: String) {
    phone.value = s
}

private fun readLoginPhone(loginPhone: MutableState<String>): String {
    return loginPhone.value
}

private fun writeLoginPhone(loginPhone: MutableState<String>, s: String) {
    loginPhone.value = s
}

private fun readLoginPassword(loginPassword: MutableState<String>): String {
    return loginPassword.value
}

private fun writeLoginPassword(loginPassword: MutableState<String>, s: String) {
    loginPassword.value = s
}

private fun readCopyFrom(copyFrom: MutableState<Int>): Int {
    return copyFrom.value
}

private fun writeCopyFrom(copyFrom: MutableState<Int>, i: Int) {
    copyFrom.value = i
}

private fun readPinOn(pinOn: MutableState<Boolean>): Boolean {
    return pinOn.value
}

private fun writePinOn(pinOn: MutableState<Boolean>, z: Boolean) {
    pinOn.value = z
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun writeBusy(busy: MutableState<Boolean>, z: Boolean) {
    busy.value = z
}

private fun readError(error: MutableState<String>): String {
    return error.value
}

private fun writeError(error: MutableState<String>, s: String) {
    error.value = s
}
