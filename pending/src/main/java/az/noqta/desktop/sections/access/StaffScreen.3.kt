package az.noqta.desktop.sections.access

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ

// Sheet for setting a staff member's login (phone and password), with an
// option to remove existing login access after confirmation.
@Composable
private fun StaffLoginSheet(e: AccEmployee, onDone: () -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Fields are remembered per composition, so reopening the sheet starts blank.
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val askRemove = remember { mutableStateOf(false) }

    // Saving stays disabled until both phone and password are non-empty; the fields start empty
    // even when the employee already has a login.
    DSheet(
        wt("employee_login_btn") + " \u2014 " + e.name,
        onCancel,
        { staffLoginSheetSubmit(e, phone, password, scope, error, busy, onDone) },
        wt("branch_save_btn"),
        520.dp,
        busy.value,
        phone.value.isNotEmpty() && password.value.isNotEmpty(),
        error.value,
        leftActions = {
            if (e.hasLogin) {
                // The remove button is disabled while a save or removal is in flight, so a second
                // request cannot start until busy clears.
                DButton(wt("branch_remove_access_btn"), Icons.Outlined.KeyOff, BtnKind.Danger, !busy.value) {
                    askRemove.value = true
                }
            }
        },
    ) {
        if (e.hasLogin) {
            AccPill(wt("employee_login_active"), NQ.TealDark, NQ.Teal50)
        }
        AccPhoneField(wt("branch_login_phone_label"), phone.value, { phone.value = it })
        DField(
            wt("branch_login_password_label"),
            password.value,
            { password.value = it },
            placeholder = wt("branch_login_password_placeholder"),
            password = true,
        )
        AccHint(wt("employee_login_hint"))
    }

    // The confirm dialog is drawn outside the sheet's content, so it sits over the whole sheet;
    // dismissing it only clears askRemove, while confirming hands askRemove to the remove handler
    // along with busy and error.
    if (askRemove.value) {
        DConfirm(
            wt("employee_login_remove_confirm"),
            e.name,
            wt("branch_remove_access_btn"),
            true,
            { askRemove.value = false },
            { staffLoginSheetRemove(e, askRemove, scope, error, busy, onDone) },
        )
    }
}
