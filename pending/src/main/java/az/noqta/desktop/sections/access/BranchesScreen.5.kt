/*
 * Builds the branch add and edit sheet, the inline login form and the venue login screen. For a
 * new branch the sheet gathers title, address, phone, an optional clone source and a first login
 * in local state; for an existing one it edits the details and hands login changes to
 * BranchLoginForm. BranchLoginForm keeps its own fields keyed on the branch id and passes them to
 * sendLogin, which merges them into the branch record, posts it to panel/branch-update and reports
 * back through onDone. VenueLoginScreen reuses that form for the current branch and remounts it
 * after each successful update.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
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
import az.noqta.desktop.ui.kit.Section
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Yeni filial əlavə et və ya mövcudu redaktə et.

@androidx.compose.runtime.Composable
private fun BranchFormSheet(
    branch: AccBranch?,
    others: List<AccBranch>,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // isNew comes from the initial branch argument, and the state below is created by remember
    // with no key, so a different branch passed later does not reseed title, address, phone or
    // pinOn.
    val isNew = branch == null
    val title = remember { mutableStateOf(branch?.title ?: "") }
    val address = remember { mutableStateOf(branch?.address ?: "") }
    // The stored phone is normalized for editing and formatted again with AzPhone.format on save.
    val phone = remember { mutableStateOf(AzPhone.normalize(branch?.phone ?: "")) }
    // pinOn defaults to true when there is no branch or its pinEnabled is null.
    val pinOn = remember { mutableStateOf((branch?.pinEnabled ?: true)) }
    // The login fields start empty even when editing, because an existing branch's login is
    // changed through BranchLoginForm, not through these fields.
    val loginPhone = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    // 0 means no clone source. Only values above 0 are sent as copy_from_branch_id.
    val copyFrom = remember { mutableStateOf(0) } // 0 = heç birindən kopyalama
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()


    // Both the section title and the set of fields switch on isNew, and only the new-branch path
    // collects a login and a clone source here.
    az.noqta.desktop.ui.kit.Section(title = if (isNew) wt("branch_new_title") else wt("branch_edit_title")) {
        if (isNew) {
            BranchField(title.value, { title.value = it }, wt("branch_name_ph"))
            BranchField(address.value, { address.value = it }, wt("branch_address_ph"), lines = 2)
            BranchField(phone.value, { phone.value = it }, wt("branch_phone_ph"), kind = "phone")
            // The clone picker appears only when other branches exist. Each option pairs a branch
            // id with its title, and includeNoneOption is set so the picker can offer the 0
            // choice.
            if (others.isNotEmpty()) {
                CloneSourcePicker(
                    options = others.map { it.id to it.title },
                    selected = copyFrom.value,
                    onSelect = { copyFrom.value = it },
                    includeNoneOption = true,
                )
                Spacer(Modifier.height(4.dp))
            }
            Section(title = wt("branch_login_block")) {
                Text(wt("branch_login_hint"), fontSize = 12.sp, color = CText2)
                BranchPhonePrefix(before = {
                    BranchField(loginPhone.value, { loginPhone.value = it }, wt("branch_login_phone"), kind = "phone")
                })
                BranchField(loginPassword.value, { loginPassword.value = it }, wt("branch_login_password"))
            }
        } else {
            // Mövcud filialın girişi ayrıca BranchLoginForm ilə yenilənir.
            BranchField(title.value, { title.value = it }, wt("branch_name_ph"))
            BranchField(address.value, { address.value = it }, wt("branch_address_ph"), lines = 2)
            BranchField(phone.value, { phone.value = it }, wt("branch_phone_ph"), kind = "phone")
            // Owner-only: enable/disable the PIN for this branch.
            if (branch?.pinEnabled != null && AppState.session?.isOwner == true) {
                // This block shows only when pinEnabled is non-null and the session's isOwner is
                // true, so for other users pinOn keeps its stored value.
                Toggle(pinOn.value, { pinOn.value = it }, wt("branch_pin_enabled"))
                Text(wt("branch_pin_enabled_hint"), fontSize = 12.sp, color = CText3)
                Spacer(Modifier.height(4.dp))
            }
            Section(title = wt("login_blk_title")) {
                // This is safe because the else branch only runs when branch is non-null, as isNew
                // is false.
                BranchLoginForm(branch = branch!!, onDone = { onDone(wt("branch_login_updated")) })
            }
        }
        // ErrorText reads the error state directly, so a message set there shows up under either
        // layout.
        ErrorText(error)
        // While busy, the label switches to the saving text and the button is disabled, so only
        // one save runs at a time from this sheet.
        PrimaryButton(if (busy.value) wt("saving") else if (isNew) wt("branch_add") else wt("save"),
            onClick = { save() }, enabled = !busy.value)
        if (isNew) Text(wt("branch_after_add_hint"), fontSize = 12.sp, color = CText3)
        OutlineButton(wt("services_cancel"), onClick = onCancel)
    }
}

/** Filialın giriş telefonu və şifrəsini yeniləyir. */
@androidx.compose.runtime.Composable
private fun BranchLoginForm(
    branch: AccBranch,
    onDone: () -> Unit,
) {
    // State is keyed on branch.id, so switching to another branch starts with empty fields and a
    // cleared error.
    val phone = remember(branch.id) { mutableStateOf("") }
    val password = remember(branch.id) { mutableStateOf("") }
    val busy = remember(branch.id) { mutableStateOf(false) }
    val error = remember(branch.id) { mutableStateOf<String?>(null) }
    // The scope belongs to this composable, so if the form leaves composition during a request,
    // the launched post is cancelled with it.
    val scope = rememberCoroutineScope()
    // submit builds only the login part of the update, and sendLogin adds the branch fields. For
    // example, typed digits 501234567 are sent as login_phone +994501234567, so the field must
    // hold only the digits after the prefix.
    fun submit() {
        val map = mapOf(
            "login_phone" to "+994${phone.value}",
            "login_password" to password.value,
        )
        // Both messages are resolved with wt at submit time, so the toast and the fallback error
        // use the strings that are current then.
        sendLogin(scope, error, busy, branch, onDone, phone, password,
            map, wt("branch_login_updated"), wt("branch_login_update_failed"))
    }

    BranchPhonePrefix(before = {
        BranchField(phone.value, { v -> phone.value = v }, wt("login_blk_phone"), kind = "phone")
    })
    // Neither field is checked here, so empty input is still sent, and any rejection comes back as
    // the server message shown by ErrorText.
    BranchField(password.value, { v -> password.value = v }, wt("login_blk_password"))
    ErrorText(error)
    // This button stays enabled while busy, so a repeat click can send a second request.
    PrimaryButton(if (busy.value) wt("saving") else wt("login_blk_update"), onClick = { submit() })
}

/**
 * The login forms share this function. It clears the old error and sets busy, then in a coroutine
 * merges the base branch fields with extra and posts them. Because extra is added last, any key it
 * shares with the base map overrides the base value.
 */
private fun sendLogin(
    scope: CoroutineScope, error: MutableState<String?>, busy: MutableState<Boolean>,
    branch: AccBranch, onDone: () -> Unit,
    phone: MutableState<String>, password: MutableState<String>,
    extra: Map<String, Any?>, ok: String, fail: String,
) {
    error.value = null
    busy.value = true; scope.launch {
        // The branch's current title, address and phone are sent again with the login fields,
        // because branch-update takes the full record. These are the values from the branch
        // object, not from any unsaved edits in the sheet.
        val map = mapOf(
            "id" to branch.id, "title" to branch.title,
            "address" to branch.address, "phone" to branch.phone,
        ) + extra
        // Api.post suspends inside the launched coroutine, so the UI keeps responding and busy
        // drives the button label while the request runs.
        val r = Api.post("panel/branch-update", map)
        // Fields are cleared only on success. On error the input stays so the user can retry.
        busy.value = false
        // A blank server message falls back to fail; for example, an Err whose message is only
        // spaces shows the update-failed text.
        when (r) {
            is ApiResult.Ok -> { phone.value = ""; password.value = ""; Toast.show(ok); onDone() }
            is ApiResult.Err -> error.value = r.message.ifBlank { fail }
        }
    }
}

/** Mövcud mekan üçün giriş məlumatlarını və hüquqları yenilə. */
@androidx.compose.runtime.Composable
fun VenueLoginScreen(ctx: Ctx) {
    // formKey grows on each successful login update. The key block below then recreates
    // BranchLoginForm, dropping its busy and error state, which remember(branch.id) would
    // otherwise keep because this branch id never changes.
    val formKey = remember { mutableStateOf(0) }
    // After a toast, rights saving restarts navigation so the new rights take effect.
    fun done(msg: String) { Toast.show(msg); ctx.nav.restart() }
    Section(title = wt("venue_login_edit")) {
        // Uğurlu yeniləmədən sonra formu sıfırla.
        key(formKey.value) {
            BranchLoginForm(branch = ctx.branch, onDone = { formKey.value++ })
        }
        Spacer(Modifier.height(8.dp))
        Section(title = wt("venue_rights_edit")) {
            // onBack skips the toast but also restarts navigation, so both exits leave this screen
            // the same way.
            RightsForm(ctx, onDone = { done(wt("rights_saved")) }, onBack = { ctx.nav.restart() })
        }
    }
}
