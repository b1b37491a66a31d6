/*
 * Shows the owner's branch list with search, sort, export, create, edit and delete, and manages
 * each branch's login phone and password. BranchesScreen and VenueLoginScreen both take their data
 * from rememberBranches, whose reload bumps a counter that restarts the fetch. The screen owns the
 * MutableState holders for the open sheet and the pending delete, and passes them to helpers that
 * close them. The branch form keeps its fields in local state and hands them to save, which posts
 * them and, on success, closes the sheet, shows a toast and reloads through finishBranchSheet. The
 * login form checks its input in submitLogin and posts through sendLogin, which also handles
 * removal with a different parameter set.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import kotlin.collections.mapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BranchesScreen(ctx: Ctx) {
    // Non-owners still get the list fetched, but the body below shows only the unauthorized notice
    // and the add button is hidden.
    val owner = ctx.session.isOwner()
    val scope = rememberCoroutineScope()
    val (state, reload) = rememberBranches(owner)

    // The effect runs again each time the Loadable instance changes, so every successful reload
    // lets syncSelection pick up a renamed branch for the currently selected id.
    LaunchedEffect(state) {
        state.loaded?.let { syncSelection(it, ctx.branchId) }
    }

    var search by remember { mutableStateOf("") }
    // The sort key and direction are kept as MutableState holders rather than plain delegates, so
    // they can be passed as state to the table content, which can change them.
    val sortKeyState = remember { mutableStateOf("title") }
    val sortKey by sortKeyState
    val ascState = remember { mutableStateOf(true) }
    val asc by ascState
    // At most one sheet is open at a time; setting this to null closes whichever sheet is showing.
    val sheetState = remember { mutableStateOf<BranchSheet?>(null) }
    var sheet by sheetState
    val askDeleteState = remember { mutableStateOf<AccBranch?>(null) }
    var askDelete by askDeleteState

    // Until the first load succeeds this is an empty list, so filtering, sorting and export all
    // work on no rows.
    val all = state.loaded.orEmpty()
    // Rows are rebuilt on every recomposition: first filtered by the search text, then sorted,
    // then reversed for descending order.
    val rows = run {
        // Trimming and lowercasing both sides makes the match case-insensitive, e.g. " BAKU "
        // becomes "baku" and matches the address "Baku, Nizami st".
        val q = search.trim().lowercase()
        val fil = if (q.isEmpty()) all else all.filter {
            "${it.title} ${it.address} ${it.phone}".lowercase().contains(q)
        }
        // Title and address compare in lowercase, while phone compares as stored; any unknown sort
        // key falls back to title.
        val comparator: Comparator<AccBranch> = compareBy {
            when (sortKey) {
                "address" -> it.address.lowercase()
                "phone" -> it.phone
                else -> it.title.lowercase()
            }
        }
        val s = fil.sortedWith(comparator)
        // Descending order reverses the ascending result, so rows with equal keys also swap their
        // relative order.
        if (asc) s else s.reversed()
    }

    // The export lambda reads rows when it runs, so the exported file follows the current search
    // and sort rather than the full list.
    DPage(
        title = wt("nav_access_venues"),
        subtitle = wt("branch_your_branches"),
        commandBar = {
            DSearch(search, { search = it })
            DExportButton(
                name = "venues",
                headers = listOf(wt("branch_name_label"), wt("branch_address_label"), wt("branch_phone_label")),
                rows = {
                    rows.map { b ->
                        listOf(b.title, b.address, b.phone)
                    }
                },
            )
            if (owner) {
                // Creating is only allowed once the list has loaded, because the create sheet uses
                // that list to offer branches to copy from.
                DButton(
                    wt("branch_add_heading"),
                    Icons.Outlined.Add,
                    BtnKind.Primary,
                    enabled = state is Loadable.Loaded,
                    onClick = { sheet = BranchSheet.Create },
                )
            }
        },
    ) {
        // The page shell is still drawn for non-owners so the title and command bar stay in place.
        if (!owner) {
            AccEmpty(wt("common_unauthorized"), Icons.Outlined.Lock)
        } else {
            DLoad(
                state,
                reload,
            ) {
                BranchesScreenBranchesScreenClosure3x1(
                    all,
                    rows,
                    sortKeyState,
                    ascState,
                    sheetState,
                    ctx,
                    askDeleteState,
                )(it)
            }
        }
    }

    // Both form sheets share this callback, which closes the sheet, shows the message and reloads
    // the list in that order.
    fun done(msg: String) = finishBranchSheet(reload, sheetState, msg)

    // The sheet type decides the content: Create gets the loaded list as copy sources, while Edit
    // gets an empty list because the copy selector appears only for new branches.
    when (val s = sheet) {
        is BranchSheet.Create ->
            BranchFormSheet(
                branch = null,
                others = all,
                onDone = ::done,
                onCancel = { sheet = null },
            )

        is BranchSheet.Edit ->
            BranchFormSheet(
                branch = s.b,
                others = emptyList(),
                onDone = ::done,
                onCancel = { sheet = null },
            )

        is BranchSheet.Login -> {
            // The login sheet clears itself and reloads on completion without a toast here,
            // because sendLogin shows its own toast.
            DSheet(
                title = wt("branch_login_access_btn") + " — " + s.b.title,
                onClose = { sheet = null },
                maxWidth = 560.dp,
            ) {
                BranchLoginForm(s.b, onDone = {
                    sheet = null
                    reload()
                })
            }
        }

        null -> {}
    }

    // The confirmation shows only while a branch is pending deletion; confirming clears it before
    // the request starts.
    askDelete?.let { b ->
        DConfirm(
            title = wt("branch_delete_confirm"),
            body = b.title,
            confirmLabel = wt("branch_delete_btn"),
            danger = true,
            onCancel = { askDelete = null },
            onConfirm = { confirmDelete(scope, askDeleteState, b, reload) },
        )
    }
}

/**
 * Edits a branch when one is given and creates one when branch is null; submission goes through
 * save, which reports back through onDone or by setting err.
 */
@Composable
private fun BranchFormSheet(
    branch: AccBranch?,                    // null = new
    others: List<AccBranch>,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // isNew also selects the submit label, the API path in save and whether the login and copy
    // fields are shown.
    val isNew = branch == null
    val scope = rememberCoroutineScope()
    // These remember calls have no keys, so the fields are seeded once from branch and keep the
    // user's edits even if the caller later passes a different branch.
    val title = remember { mutableStateOf(branch?.title ?: "") }
    val address = remember { mutableStateOf(branch?.address ?: "") }
    // The stored phone is normalized for editing and turned back into the stored format by
    // AzPhone.format in save.
    val phone = remember { mutableStateOf(branch?.phone?.let { AzPhone.normalize(it) } ?: "") }
    // Optional login for a new branch.
    val loginPhone = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    // Zero means no copy source; any positive value is a branch id and is sent only when it is
    // above zero.
    val copyFrom = remember { mutableStateOf(0) } // 0 = none
    // Defaults to true when the branch has no PIN setting, but in that case the checkbox is not
    // shown and save does not send the flag.
    val pinOn = remember { mutableStateOf(branch?.pinEnabled ?: true) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    // Submit stays disabled until title and address are not blank and the phone is not empty; a
    // phone of only spaces still passes this length check.
    DSheet(
        title = if (isNew) wt("branch_add_heading") else "${wt("branch_edit_btn")} — ${branch!!.title}",
        onDismiss = onCancel,
        onSubmit = {
            save(branch, scope, err, title, address, phone, pinOn,
                loginPhone, loginPassword, copyFrom, busy, isNew, onDone)
        },
        submitLabel = if (isNew) wt("branch_add_submit") else wt("branch_save_btn"),
        width = 600.dp,
        submitEnabled = title.value.isNotBlank() && address.value.isNotBlank() && phone.value.length > 0,
        submitting = busy.value,
        error = err.value,
    ) {
        DField(
            label = wt("branch_name_label"),
            value = title.value,
            onValue = { title.value = it },
        )
        DField(
            label = wt("branch_address_label"),
            value = address.value,
            onValue = { address.value = it },
        )
        AccPhoneField(
            label = wt("branch_phone_label"),
            phone = phone.value,
            onPhone = { phone.value = it },
        )

        // PIN enforcement (owner-only, edit mode).
        if (branch?.pinEnabled != null && AppState.session?.isOwner() == true) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                DCheck(wt("branch_pin_enabled"), pinOn.value, { pinOn.value = it })
                AccHint(wt("branch_pin_hint"))
            }
        }

        // New branches can get a login and a copy source at creation; for existing branches the
        // login is managed through BranchLoginForm instead.
        if (isNew) {
            HorizontalDivider(color = NQ.border)
            AccHint(wt("branch_optional_login_hint"))

            // Optional branch login (phone + password).
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The login phone here is stored without a country prefix, and save adds +994 in
                // front of it.
                AccPhoneField(
                    label = wt("branch_login_phone_field_label"),
                    phone = loginPhone.value,
                    onPhone = { loginPhone.value = it },
                    modifier = Modifier.weight(1f),
                )
                DField(
                    label = wt("branch_login_password_field_label"),
                    value = loginPassword.value,
                    onValue = { loginPassword.value = it },
                    placeholder = wt("branch_login_password_optional_placeholder"),
                    isPassword = true,
                    modifier = Modifier.weight(1f),
                )
            }

            // Copy-from-existing-branch selector, shown only when another branch exists.
            if (others.isNotEmpty()) {
                HorizontalDivider(color = NQ.border)
                DPicker(
                    label = wt("branch_copy_menu_label"),
                    options = listOf(0 to wt("branch_copy_menu_none")) + others.map { it.id to it.title },
                    selected = copyFrom.value,
                    onSelect = { copyFrom.value = it },
                )
                AccHint(wt("branch_copy_menu_hint"))
            }
        }
    }
}

/**
 * Shows the login form for the selected branch; passing ctx.branchId to rememberBranches makes the
 * list load again when the selected branch changes.
 */
@Composable
fun VenueLoginScreen(ctx: Ctx) {
    val owner = ctx.session.isOwner
    val (st, reload) = rememberBranches(owner, ctx.branchId)
    // formKey is a counter handed to the page content together with reload.
    val formKey = remember { mutableStateOf(0) }
    DPage(wt("nav_access_venue_login"), ctx.session.branchName) {
        if (!owner) AccEmpty(wt("common_unauthorized"), Icons.Outlined.Lock) else DLoad(
            st,
            reload,
        ) { BranchesScreenVenueLoginScreenClosure1x1(ctx, reload, formKey)(it) }
    }
}

/* ============================ state + actions ============================ */

/**
 * The branch list (mapi/branch-list) and a reload; loaded again when [owner] or [branchId] changes.
 * A failed reload keeps a list already shown.
 */
@Composable
internal fun rememberBranches(owner: Boolean, branchId: Int = 0): Pair<Loadable<List<AccBranch>>, () -> Unit> {
    // Starts as Loading and changes to Loaded or Failed; once Loaded, a failed reload never
    // replaces it.
    val branches = remember { mutableStateOf<Loadable<List<AccBranch>>>(Loadable.Loading) }
    // Reload works by incrementing this counter, which is one of the effect keys, so the effect is
    // cancelled and started again.
    val tick = remember { mutableStateOf(0) }
    // The fetch runs for any value of owner; owner and branchId only act as restart keys.
    LaunchedEffect(owner, branchId, readTick(tick)) {
        AccBranch.list()
            .onSuccess { writeBranches(branches, Loadable.Loaded(it)) }
            .onFailure { if (readBranches(branches) !is Loadable.Loaded) writeBranches(branches, Loadable.Failed(it.message ?: wt("error_generic"))) }
    }
    // The returned reload closure reads the current tick each time, so repeated calls keep
    // incrementing, e.g. 0 to 1 to 2, and each one starts a new fetch.
    return readBranches(branches) to { writeTick(tick, readTick(tick) + 1) }
}

/** Keeps the owner's selected branch in step with the list: a renamed selected branch shows its new title. */
private fun syncSelection(list: List<AccBranch>, branchId: Int) {
    // Nothing changes when there is no session or the given branch id is not in the list.
    val s = AppState.session ?: return
    val b = list.firstOrNull { it.id == branchId } ?: return
    // The selection is rewritten only for owners whose selected id matches and whose stored name
    // differs from the loaded title, which avoids redundant selectBranch calls on every reload.
    if (s.isOwner && s.selectedBranchId == b.id && s.branchName != b.title) AppState.selectBranch(b.id, b.title, b.businessType, b.shopKind)
}

/**
 * These read and write pairs each wrap one MutableState value, so callers outside a composable can
 * update screen state through the same holders the UI observes.
 */
private fun readBranches(branches: MutableState<Loadable<List<AccBranch>>>): Loadable<List<AccBranch>> {
    return branches.value
}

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
 * Closing first means the sheet is gone before the toast and the new fetch start.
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
    // The confirmation is cleared before the coroutine launches, so the dialog closes right away
    // rather than staying open during the request; the coroutine gets the branch and reload.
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

/**
 * Inline form that sets or removes a branch's login phone and password.
 * Save sends the phone and password; remove asks for confirmation first and
 * then sends `login_remove`.
 */
@Composable
fun BranchLoginForm(branch: AccBranch, onDone: () -> Unit) {
    // Phone and password start empty and are never prefilled from the branch; the current state is
    // shown only as the status text.
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val askRemove = remember { mutableStateOf(false) }
    // The save button needs both fields non-empty; the stricter checks on phone length and
    // password happen in submitLogin.
    val canSubmit = phone.value.isNotEmpty()
        && password.value.isNotEmpty()

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The status line is shown only when the branch provides one, in teal when a login exists
        // and gray otherwise.
        branch.loginStatus?.let { status ->
            Text(
                status,
                style = inter(
                    13.sp,
                    FontWeight.SemiBold,
                    if (branch.hasLogin) NQ.TealDark else NQ.Gray,
                ),
            )
        }
        // Phone and password side by side.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AccPhoneField(
                label = wt("branch_login_phone_label"),
                value = phone.value,
                onChange = { phone.value = it },
                modifier = Modifier.weight(1f),
            )
            DField(
                label = wt("branch_login_password_label"),
                value = password.value,
                onChange = { password.value = it },
                modifier = Modifier.weight(1f),
                placeholder = wt("branch_login_password_placeholder"),
                password = true,
            )
        }
        AccHint(wt("branch_login_hint"))

        // The error holds either a local check message from submitLogin or the failure text from
        // sendLogin, and is cleared at the start of each send.
        error.value?.let { DNotice(it) }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Pressing save does not set busy when the local checks fail, so the button stays
            // usable for another try.
            AccButton(
                wt("branch_save_btn"),
                kind = BtnKind.Primary,
                enabled = canSubmit,
                busy = busy.value,
                onClick = {
                submitLogin(phone, password, scope, error, busy, branch, onDone)
                }
            )
            // The remove button shows when loginPhone is null or non-empty and hides only for an
            // empty string: null gives null != false, which is true, and "" gives false != false,
            // which is false.
            if (branch.loginPhone?.isNotEmpty() != false) {
                // Removal is disabled while a save or remove is in flight, and only opens the
                // confirmation.
                AccButton(
                    wt("branch_remove_access_btn"),
                    icon = Icons.Outlined.KeyOff,
                    kind = BtnKind.Danger,
                    enabled = !busy.value,
                    onClick = { askRemove.value = true }
                )
            }
        }
    }

    // Confirming reuses sendLogin with login_remove=1 and no phone or password, and clears the
    // typed fields on success just like a save.
    if (askRemove.value) {
        DConfirm(
            message = wt("branch_login_remove_confirm"),
            detail = branch.title,
            confirmLabel = wt("branch_remove_access_btn"),
            destructive = true,
            onConfirm = {
                askRemove.value = false
                sendLogin(
                    scope = scope,
                    error = error,
                    busy = busy,
                    branch = branch,
                    onDone = onDone,
                    phone = phone,
                    password = password,
                    params = mapOf("login_remove" to "1"),
                    okText = wt("branch_login_removed"),
                    failText = wt("branch_login_remove_failed"),
                )
            },
            onDismiss = { askRemove.value = false },
        )
    }
}

/**
 * Validates the phone and password locally before sending them.
 */
private fun submitLogin(
    phone: MutableState<String>,
    password: MutableState<String>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    branch: AccBranch,
    onDone: () -> Unit,
) {
    // Only digits are kept, so "(50) 123-45-67" becomes "501234567" (9 digits) and is accepted,
    // while "+994 50 123 45 67" becomes 12 digits and is rejected.
    val digits = phone.value.filter { it.isDigit() }
    val pw = password.value
    // Each failed check sets the error and returns before busy is set or any request is made.
    if (digits.length != 9) {
        error.value = wt("branch_login_phone_invalid")
        return
    }
    if (pw.isEmpty()) {
        error.value = wt("branch_login_pass_required")
        return
    }

    // The filtered 9-digit string is sent, not the raw field text, and no country prefix is added
    // here.
    sendLogin(
        scope = scope,
        error = error,
        busy = busy,
        branch = branch,
        onDone = onDone,
        phone = phone,
        password = password,
        params = mapOf("login_phone" to digits, "login_pass" to pw),
        okText = wt("branch_login_saved"),
        failText = wt("branch_login_save_failed"),
    )
}

/**
 * Shared by save and remove: marks the form busy, posts branch_id with the given params, and
 * either clears the fields and finishes or shows failText.
 */
private fun sendLogin(
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    branch: AccBranch,
    onDone: () -> Unit,
    phone: MutableState<String>,
    password: MutableState<String>,
    params: Map<String, String>,
    okText: String,
    failText: String,
) {
    // Busy and error are set before the coroutine starts, so the UI shows the in-flight state on
    // the same frame as the click.
    busy.value = true
    error.value = null
    scope.launch {
        // branch_id is put first and params after, so a params entry with the same key would
        // replace it.
        val full = buildMap {
            put("branch_id", branch.branchId.toString())
            putAll(params)
        }
        // Any failure becomes null here, so the error shown is failText rather than the server's
        // reason.
        val message = DesktopApi.submitBranchLogin(full).getOrNull()
        // Busy is cleared before the branch below, so both success and failure leave the buttons
        // usable again.
        busy.value = false
        if (message != null) {
            phone.value = ""
            password.value = ""
            // An empty success message falls back to okText, e.g. "" shows the saved or removed
            // text.
            Toast.show(message.ifEmpty { okText })
            onDone()
        } else {
            error.value = failText
        }
    }
}

/** Saves the branch form: creates a branch, or updates [branch] with its PIN flag. */
private fun save(
    branch: AccBranch?, scope: CoroutineScope, error: MutableState<String?>, title: MutableState<String>,
    address: MutableState<String>, phone: MutableState<String>, pinOn: MutableState<Boolean>,
    loginPhone: MutableState<String>, loginPassword: MutableState<String>, copyFrom: MutableState<Int>,
    busy: MutableState<Boolean>, isNew: Boolean, onDone: (String) -> Unit,
) {
    // The error is cleared right away, so a previous failure does not stay visible while the new
    // request runs.
    error.value = null
    // Login və şifrə ikisi də boşdursa heç birini göndərmirik.
    val f = mutableMapOf<String, Any?>(
        "title" to title.value.trim(),
        "address" to address.value.trim(),
        "phone" to AzPhone.format(phone.value),
    )
    // Edits send the branch id, and send the PIN fields only under the same owner and pinEnabled
    // conditions that show the checkbox.
    if (branch != null) {
        f["id"] = branch.id
        if (branch.pinEnabled != null && AppState.session?.isOwner == true) {
            // pin_form marks that the checkbox was part of the form, and pin_enabled is sent only
            // when checked, so an unchecked box is sent as pin_form without pin_enabled.
            f["pin_form"] = "1"
            if (pinOn.value) f["pin_enabled"] = "1"
        }
    } else {
        // If either login field has text, both keys are sent, even when one of them is empty.
        if (loginPhone.value.isNotEmpty() || loginPassword.value.isNotEmpty()) {
            // The prefix is added to the stored digits, e.g. "501234567" becomes "+994501234567";
            // an empty phone stays an empty string.
            f["login_phone"] = if (loginPhone.value.isEmpty()) "" else "+994${loginPhone.value}"
            f["login_password"] = loginPassword.value
        }
        // Seçilmiş klon mənbəyini göndər.
        if (copyFrom.value > 0) f["copy_from_branch_id"] = copyFrom.value
    }
    // Busy is set only after the map is built, just before the request starts.
    busy.value = true
    scope.launch {
        // Creation and update use the same fields map; only the path and the success or failure
        // texts differ by isNew.
        val path = if (isNew) "panel/branch-create" else "panel/branch-update"
        val r = Api.post(path, f)
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                // No branch selected yet → make the new one active right away.
                val nb = r.result.obj()
                // A new branch becomes the active one only when no branch is selected yet and the
                // response gives an id above zero, so an owner who already selected a branch keeps
                // it.
                if (isNew && AppState.session?.selectedBranchId == null && nb.i("id") > 0)
                    AppState.selectBranch(nb.i("id"), nb.s("title"), nb.sn("business_type"), nb.sn("shop_kind"))
                // onDone closes the sheet, shows this message and reloads the list, so the new or
                // changed branch appears in the table.
                onDone(if (isNew) wt("branch_added") else wt("branch_saved"))
            }
            is ApiResult.Err -> error.value = r.message.ifBlank { if (isNew) wt("branch_add_failed") else wt("branch_save_failed") }
        }
    }
}
