package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.collections.mapOf

/**
 * One configured branch login.
 */
data class AccBranch(
    val branchId: Int,
    val title: String,
    val loginPhone: String?,
    val hasLogin: Boolean,
    val loginStatus: String?,
)

/**
 * Inline form that sets or removes a branch's login phone and password.
 * Save sends the phone and password; remove asks for confirmation first and
 * then sends `login_remove`.
 */
@Composable
fun BranchLoginForm(branch: AccBranch, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val askRemove = remember { mutableStateOf(false) }
    /**
     * Only emptiness is checked here; the nine-digit rule is applied on click, so an invalid phone
     * still enables Save and then shows an error.
     */
    val canSubmit = phone.value.isNotEmpty()
        && password.value.isNotEmpty()

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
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
                true,
            )
        }
        AccHint(wt("branch_login_hint"))

        // Error text stays until the next send, which clears it in sendLogin.
        error.value?.let { DNotice(it) }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            AccButton(
                wt("branch_save_btn"),
                kind = BtnKind.Primary,
                enabled = canSubmit,
                busy = busy.value,
                onClick = {
                submitLogin(phone, password, scope, error, busy, branch, onDone)
                }
            )
            // Shown when loginPhone is null or non-empty; hidden only for an empty string, so a
            // branch with no phone field still offers removal.
            if (branch.loginPhone?.isNotEmpty() != false) {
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

    /**
     * The dialog is drawn outside the Column so it overlays the form rather than taking a place in
     * its layout.
     */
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
    val digits = phone.value.filter { it.isDigit() }
    val pw = password.value
    // Non-digits are dropped before counting, so "050 123-45-67" passes only if exactly nine
    // digits remain; the stripped digits, not the typed text, are sent.
    if (digits.length != 9) {
        error.value = wt("branch_login_phone_invalid")
        return
    }
    // The button is disabled on an empty password, but this guard keeps the rule if submitLogin is
    // reached another way.
    if (pw.isEmpty()) {
        error.value = wt("branch_login_pass_required")
        return
    }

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
    // Busy is set and the old error cleared before launching, so the buttons disable at once and a
    // stale error is not shown during the request.
    busy.value = true
    error.value = null
    scope.launch {
        // branch_id is put first and params after, so a params key of "branch_id" would replace
        // it.
        val full = buildMap {
            put("branch_id", branch.branchId.toString())
            putAll(params)
        }
        // A failed result and a null message are both treated as failure; an empty message counts
        // as success and falls back to okText.
        val message = DesktopApi.submitBranchLogin(full).getOrNull()
        // Busy is cleared before either branch, so both success and failure re-enable the buttons.
        busy.value = false
        if (message != null) {
            // Fields are cleared only on success, so a failed save keeps the typed values for
            // retry.
            phone.value = ""
            password.value = ""
            showToast(message.ifEmpty { okText })
            onDone()
        } else {
            error.value = failText
        }
    }
}

@Composable
private fun BranchCard(
    branch: AccBranch,
    editing: Boolean,
    onEdit: () -> Unit,
    onDone: () -> Unit,
) {
    DCard(padding = 20) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TealIcon(Icons.Outlined.Storefront)
                Spacer(Modifier.width(12.dp))
                Text(
                    branch.title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = NQ.Black,
                    modifier = Modifier.weight(1f),
                )
                DTag(
                    if (branch.hasLogin) wt("branch_status_configured") else wt("branch_status_missing"),
                    warn = !branch.hasLogin,
                )
            }
            VSpace(4); HLine(); VSpace(4)

            // When editing, the form's own status line replaces the plain status text, and there
            // is no edit button, so the card relies on onDone to leave edit mode.
            if (editing) {
                // Inline edit form rendered in place.
                BranchLoginForm(branch, onDone = onDone)
            } else {
                // With no loginStatus the placeholder text is shown in gray or teal by hasLogin.
                Text(
                    branch.loginStatus ?: wt("branch_login_new"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (branch.hasLogin) NQ.TealDark else NQ.Gray,
                )
                AccButton(
                    if (branch.hasLogin) wt("branch_edit_btn") else wt("branch_new_btn"),
                    icon = Icons.Outlined.Edit,
                    onClick = onEdit,
                )
            }
        }
    }
}
