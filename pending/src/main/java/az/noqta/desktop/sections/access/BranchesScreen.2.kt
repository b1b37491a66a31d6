package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ

/**
 * Add/edit form for one branch: a null branch means create, and the login and copy-from sections
 * then appear only in that mode. Everything is handed to save on submit.
 */
@Composable
private fun BranchFormSheet(
    branch: AccBranch?,                    // null = new
    others: List<AccBranch>,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val isNew = branch == null
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(branch?.title ?: "") }
    val address = remember { mutableStateOf(branch?.address ?: "") }
    // The stored phone is normalized before the field sees it, so an unchanged value is submitted
    // in the same form the field produces.
    val phone = remember { mutableStateOf(branch?.phone?.let { AzPhone.normalize(it) } ?: "") }
    // Optional login for a new branch.
    val loginPhone = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    // Option 0 is the "none" entry in the picker, so branch ids must never be 0 or copying from
    // that branch cannot be chosen.
    val copyFrom = remember { mutableStateOf(0) } // 0 = none
    // A new branch starts with PIN enforcement on; an edited one keeps its stored pinEnabled
    // value.
    val pinOn = remember { mutableStateOf(branch?.pinEnabled ?: true) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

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

        if (isNew) {
            HorizontalDivider(color = NQ.border)
            AccHint(wt("branch_optional_login_hint"))

            // Optional branch login (phone + password).
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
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
