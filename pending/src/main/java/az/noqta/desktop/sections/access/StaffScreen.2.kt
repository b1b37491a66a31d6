package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.H

// The StaffSheet composable is the add/edit form for a staff member: it keeps each field in state,
// builds the role options and lays out the fields in rows inside a sheet.
@Composable
private fun StaffSheet(
    e: AccEmployee?,
    branchId: Int,
    roles: List<AccRole>,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val isNew = e == null
    val scope = rememberCoroutineScope()

    val nameState = remember { mutableStateOf(e?.name ?: "") }
    var positionState = remember { mutableStateOf(e?.position ?: "") }
    // The stored phone is normalized before editing, so the field starts in the same form the
    // phone field produces.
    val phoneState = remember { mutableStateOf(e?.phone?.let { AzPhone.normalize(it) } ?: "") }
    val rateState = remember { mutableStateOf(e?.hourlyRate?.let { accShortNum(it) } ?: "") }
    // Zero or negative salary shows as an empty field rather than "0"; the percent below follows
    // the same rule.
    var salaryState = remember { mutableStateOf(e?.salaryMonth?.takeIf { it > 0 }?.let { accShortNum(it) } ?: "") }
    var pctState = remember { mutableStateOf(e?.salesPct?.takeIf { it > 0 }?.let { accShortNum(it) } ?: "") }
    // Any sales base other than "branch", including null on a new record, opens as "own", so the
    // picker always holds one of its two options.
    var baseState = remember { mutableStateOf(if (e?.salesBase == "branch") "branch" else "own") }
    var roleState = remember { mutableStateOf(e?.role ?: "waiter") }
    // The PIN always starts empty, even on edit; on edit the placeholder marks that leaving it
    // blank keeps the current one.
    val pinState = remember { mutableStateOf("") }
    var pinClearState = remember { mutableStateOf(false) }
    val photoState = remember { mutableStateOf<AccUpload?>(null) }
    var busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }

    // Keyed on the current role too, so picking a role outside the list rebuilds the options to
    // include it.
    val roleOptions = remember(roles, roleState.value) {
        buildList {
            roles.forEach { add(it.code to it.name.ifBlank { accRoleLabel(it.code, emptyList()) }) }
            // The four standard roles are offered only when the shop defines none; any shop role
            // replaces them all.
            if (isEmpty()) listOf("manager", "waiter", "cook", "barista").forEach { add(it to accRoleLabel(it, emptyList())) }
            // The current role is appended when no option matches it, so a role missing from the
            // list still shows as selected instead of leaving the picker blank.
            if (none { it.first == roleState.value }) add(roleState.value to accRoleLabel(roleState.value, roles))
        }
    }

    // The non-null assertion holds because this branch runs only when the employee is given.
    val title = if (isNew) wt("staff_add_btn") else wt("staff_edit_btn") + " — " + e!!.name
    DSheet(
        title = title,
        onClose = onCancel,
        onSave = { saveStaff(e, branchId, scope, errorState, pinState, pinClearState, nameState, positionState, phoneState, rateState, salaryState, pctState, baseState, roleState, busyState, isNew, onDone, photoState) },
        saveLabel = if (isNew) wt("staff_add_btn") else wt("staff_save_btn"),
        width = 640.dp,
        busy = busyOf(busyState),
        canSave = nameOf(nameState).isNotBlank() && positionOf(positionState).isNotBlank(),
        errorMsg = errorOf(errorState),
    ) {
        // Name and position side by side.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("staff_full_name_label"), value = nameOf(nameState), onChange = { setNameOf(nameState,it)}, modifier = Modifier.weight(1f))
            DField(wt("staff_position_label"), value = positionOf(positionState), onChange = { setPositionOf(positionState,it)}, modifier = Modifier.weight(1f), placeholder = wt("staff_position_placeholder"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            AccPhoneField(wt("staff_phone_label"), phoneOf(phoneState), { setPhoneOf(phoneState,it)}, Modifier.weight(1f))
            // Role options come from the shop's roles, falling back to the standard four;
            // the current role is always included.
            DPicker(wt("staff_role_label"), roleOptions, roleOf(roleState), { setRoleOf(roleState,it)}, modifier = Modifier.weight(1f))
        }
        AccHint(wt("role_hint"))
        // Pay: hourly rate and monthly salary.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("staff_rate_label"), value = rateOf(rateState), { setRateOf(rateState,it)}, modifier = Modifier.weight(1f), mono = true)
            DField(wt("pr_salary_label"), value = salaryOf(salaryState), { setSalaryOf(salaryState,it)}, modifier = Modifier.weight(1f), mono = true)
        }
        // Percent payout, accrued on own or branch sales.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
             DField(wt("pr_pct_label"), value = pctOf(pctState), { setPctOf(pctState,it)}, modifier = Modifier.weight(1f), mono = true)
            DPicker(wt("pr_base_label"), listOf("own" to wt("pr_base_own"), "branch" to wt("pr_base_branch")), baseOf(baseState), { setBaseOf(baseState,it)}, modifier = Modifier.weight(1f))
        }
        // PIN: up to 4 digits, masked. On edit, the checkbox marks it for clearing and disables the field.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
             // Input is reduced to digits and cut to four, so a pasted "12a345" is stored as
             // "1234". The field is disabled while clearing is checked, so a typed PIN and a clear
             // request are not both active.
             DField(wt("pin_label"), value = pinOf(pinState), { setPinOf(pinState,it.filter { c -> c.isDigit() }.take(4))}, modifier = Modifier.weight(1f), placeholder = if (isNew) "" else wt("pin_keep"), password = true, enabled = !pinClearOf(pinClearState))
            // The clear checkbox exists only on edit; a new record gets a spacer so the PIN field
            // keeps half the row.
            if (!isNew) Box(Modifier.weight(1f).height(H), contentAlignment = Alignment.CenterStart) {
                DCheck(wt("pin_clear"), pinClearOf(pinClearState), { setPinClearOf(pinClearState,it)})
            } else Spacer(Modifier.weight(1f))
        }
        // The photo state holds only a new upload; the current image is passed separately and is
        // never changed unless a new one is chosen.
        AccPhotoField(if (isNew) wt("staff_photo_label") else wt("staff_new_photo_label"), e?.image, photoOf(photoState), { setPhotoOf(photoState,it)})
    }
}
