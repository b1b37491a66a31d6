/*
 * Shows the current branch's staff in a searchable, sortable table and drives the add/edit, login,
 * delete and two-factor reset flows from row actions. StaffScreen loads the role list and the
 * employee list together, then filters, sorts and renders them. Each row action only sets a state
 * holder, and that holder's non-null or true value opens the matching sheet or confirmation below
 * the page. StaffSheet and StaffLoginSheet keep their inputs in MutableState holders and pass the
 * holders themselves to top-level save functions. Those functions set busy, post in a coroutine
 * and, on success, show a toast and call onDone, which closes the sheet and reloads the list.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.KeyOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Align
import az.noqta.desktop.ui.kit.BizColors
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.DTable
import az.noqta.desktop.ui.kit.H
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.rememberLoad
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One weight and alignment pair for each of the nine table columns, in the same order as the
 * headers. The rate, salary and percent columns and the actions column are end-aligned.
 */
private val STAFF_COLS = listOf(
    3.2f to Align.Start, 2f to Align.Start, 2f to Align.Start, 2f to Align.Start,
    0.9f to Align.End, 0.9f to Align.End, 0.8f to Align.End,
    1.8f to Align.Start, 1.0f to Align.End,
)

/**
 * Any base other than "branch" gets the own-sales label, which matches how StaffSheet maps a
 * stored base to "own".
 */
private fun baseLabel(b: String): String = when (b) {
    "branch" -> wt("pr_base_branch")
    else -> wt("pr_base_own")
}
/**
 * Passed as the export's name to DExportButton.
 */
private const val M = "staff"

@Composable
fun StaffScreen(ctx: Ctx) {
    // A bid of zero or less disables the add button and makes the load return an error without any
    // request.
    val bid = ctx.branchId
    // Delete and 2FA confirmations launch their requests in this scope.
    val scope = rememberCoroutineScope()

    // işçilərin rol adlarını göstərmək üçün rollar siyahısı
    val roles = remember { mutableStateOf(listOf<AccRole>()) }

    // The loader is keyed on bid. Roles are fetched before the employee list, and only a
    // successful role load replaces roles. A failed role load does not stop the employee fetch,
    // and the old or empty role list stays.
    val (state, reload) = rememberLoad(bid) {
        if (bid <= 0) return@rememberLoad ApiResult.Err(wt("branch_not_found"))
        AccRoleList.load().onSuccess { roles.value = it.roles }
        Api.get("panel/employee-list", mapOf("branch_id" to bid))
    }

    val search = remember { mutableStateOf("") }
    val sortKey = remember { mutableStateOf("name") }  // name|position|role|phone|salary
    val asc = remember { mutableStateOf(true) }
    val editing = remember { mutableStateOf<AccEmployee?>(null) }
    val creating = remember { mutableStateOf(false) }
    val loginFor = remember { mutableStateOf<AccEmployee?>(null) }
    val confirmDelete = remember { mutableStateOf<AccEmployee?>(null) }
    val confirm2fa = remember { mutableStateOf<AccEmployee?>(null) }

    // While nothing is loaded, loaded is null, so the table gets an empty list rather than
    // failing.
    val all = state.loaded?.objs()?.map { AccEmployee.from(it) } ?: emptyList()
    val q = search.value.trim().lowercase()
    // The query matches as a lower-cased substring of name, position, phone and role tag joined by
    // spaces. For example, " ALI " becomes "ali" and matches a position such as "Kalian".
    val rowsF = if (q.isEmpty()) all else all.filter {
        "${it.name} ${it.position} ${it.phone} ${roleTag(roles, it)}".lowercase().contains(q)
    }
    // The comparator handles salary, role and phone. Any other key, position included, falls to
    // the lower-cased name.
    val sorted = rowsF.sortedWith(Comparator { a, b ->
        val av: Comparable<*>; val bv: Comparable<*>
        when (sortKey.value) {
            "salary" -> { av = "%015.2f".format(a.salaryMonth); bv = "%015.2f".format(b.salaryMonth) }
            "role" -> { av = roleTag(roles, a).lowercase(); bv = roleTag(roles, b).lowercase() }
            "phone" -> { av = a.phone; bv = b.phone }
            else -> { av = a.name.lowercase(); bv = b.name.lowercase() }
        }
        // compareValues accepts the two Comparable<*> values because both branches of each case
        // produce the same type.
        compareValues(av, bv)
    })
    // Descending order is the ascending list reversed, so tied rows also swap their relative
    // order.
    val rows = if (asc.value) sorted else sorted.reversed()

    // The export's rows lambda maps the same filtered and sorted rows the table shows. A missing
    // hourly rate exports as an empty cell, and an existing login exports as "1".
    DPage(
        title = wt("nav_access_staff"),
        subtitle = ctx.session.branchName,
        actions = {
            DSearch(search.value, { search.value = it })
            DExportButton(
                name = M,
                headers = listOf(
                    wt("staff_full_name_label"), wt("staff_position_label"), wt("staff_role_label"),
                    wt("staff_phone_label"), wt("staff_rate_label"), wt("pr_salary_label"),
                    wt("pr_pct_label"), wt("pr_base_label"), wt("employee_login_active"),
                ),
                rows = {
                    rows.map { e ->
                        listOf(
                            e.name, e.position, roleTag(roles, e), e.phone,
                            e.hourlyRate?.let { money2(it) } ?: "", money2(e.salaryMonth),
                            accShortNum(e.salesPct), baseLabel(e.salesBase),
                            if (e.hasLogin) "1" else "",
                        )
                    }
                },
            )
            DButton(wt("staff_add_btn"), Icons.Outlined.Add, BtnKind.Primary, enabled = bid > 0,
                onClick = { creating.value = true })
        },
    ) {
        DLoad(state, reload) {
            // sortKeys lines up with the columns. An empty string marks a column with no sort key.
            // onSort flips direction when the same key is chosen again and resets to ascending on
            // a new key.
            DTable(
                columns = listOf(
                    wt("staff_full_name_label"), wt("staff_position_label"), wt("staff_role_label"),
                    wt("staff_phone_label"), wt("staff_rate_label"), wt("pr_salary_label"),
                    wt("pr_pct_label"), wt("pr_base_label"), "",
                ),
                columnFractions = STAFF_COLS,
                sortKeys = listOf("name", "", "role", "phone", "", "salary", "", "", ""),
                sortKey = sortKey.value,
                sortAsc = asc.value,
                onSort = { k ->
                    if (sortKey.value == k) asc.value = !asc.value else { sortKey.value = k; asc.value = true }
                },
                rowCount = rows.size,
                rowKey = { rows[it].id },
                cell = { idx, col ->
                    val e = rows[idx]
                    when (col) {
                        // The first column stacks the position under the name, and only when the
                        // position is not blank.
                        0 -> Column {
                            Text(e.name, style = MaterialTheme.typography.labelLarge)
                            if (e.position.isNotBlank()) Text(e.position, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Blank position and phone cells show a dash instead of empty space.
                        1 -> Text(e.position.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
                        2 -> Text(roleTag(roles, e), style = MaterialTheme.typography.bodyMedium)
                        3 -> Text(e.phone.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
                        // A null hourly rate shows a dash, while salary always goes through
                        // money2.
                        4 -> Text(e.hourlyRate?.let { money2(it) } ?: "—",
                            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
                        5 -> Text(money2(e.salaryMonth), style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.End, fontWeight = FontWeight.SemiBold)
                        6 -> Text(accShortNum(e.salesPct), style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.End)
                        7 -> Text(baseLabel(e.salesBase), style = MaterialTheme.typography.bodyMedium)
                        else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                            // The login button is drawn selected for employees who already have a
                            // login, and it opens StaffLoginSheet for that employee.
                            DButton(wt("employee_login_btn"),
                                selected = e.hasLogin,
                                stable = true,
                                onClick = { loginFor.value = e })
                            Spacer(Modifier.width(4.dp))
                            DIconButton(Icons.Outlined.EditNote, contentDescription = wt("tt_employee_edit"),
                                onClick = { editing.value = e })
                            // The 2FA reset action appears only for employees with a login.
                            if (e.hasLogin) DIconButton(Icons.Outlined.DeleteSweep,
                                contentDescription = wt("tt_twofa_reset"), tint = BizColors.Warning,
                                onClick = { confirm2fa.value = e })
                            DIconButton(Icons.Outlined.DeleteOutline,
                                contentDescription = wt("tt_delete"), tint = MaterialTheme.colorScheme.error,
                                onClick = { confirmDelete.value = e })
                        }
                    }
                },
            )
        }
    }

    // ---- əlavə / redaktə qaralaması ----
    if (creating.value || editing.value != null) {
        // A null ed means create mode. StaffSheet also calls onCancel for closing, and both onDone
        // and onCancel clear both flags so the sheet cannot stay open.
        val ed = editing.value
        StaffSheet(
            e = ed,
            branchId = bid,
            roles = roles.value,
            onDone = {
                creating.value = false
                editing.value = null
                reload()
            },
            onCancel = {
                creating.value = false
                editing.value = null
            },
        )
    }
    // ---- giriş qaralaması (yarat / yenilə) ----
    loginFor.value?.let { emp ->
        StaffLoginSheet(
            e = emp,
            onDone = { loginFor.value = null; reload() },
            onCancel = { loginFor.value = null },
        )
    }
    // ---- silmə təsdiqi ----
    confirmDelete.value?.let { emp ->
        DConfirm(
            title = wt("staff_delete_confirm"),
            message = emp.name,
            confirmText = wt("staff_delete_btn"),
            destructive = true,
            onDismiss = { confirmDelete.value = null },
            onConfirm = {
                scope.launch {
                    // The confirmation is cleared only after accMutate, in the same coroutine, so
                    // the dialog stays up until that call returns.
                    accMutate("employee-delete", mapOf("id" to emp.id), reload)
                    confirmDelete.value = null
                }
            },
        )
    }
    // ---- 2FA sıfırlama təsdiqi ----
    confirm2fa.value?.let { emp ->
        DConfirm(
            title = wt("twofa_reset_confirm"),
            message = emp.name,
            confirmText = wt("twofa_reset"),
            destructive = true,
            onDismiss = { confirm2fa.value = null },
            onConfirm = {
                scope.launch {
                    // The employee is passed wrapped in StaffScreenStaffScreenClosure8x2x1x1,
                    // together with reload. The dialog is cleared afterwards, as with delete.
                    accMutate(reload, StaffScreenStaffScreenClosure8x2x1x1(emp))
                    confirm2fa.value = null
                }
            },
        )
    }
}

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
    // isNew is true only when no employee was given. It picks the endpoint, the labels and whether
    // the PIN-clear checkbox appears.
    val isNew = e == null
    val scope = rememberCoroutineScope()

    // The holders are remembered without keys, so they are seeded from e only when the sheet first
    // enters composition.
    val nameState = remember { mutableStateOf(e?.name ?: "") }
    var positionState = remember { mutableStateOf(e?.position ?: "") }
    // The stored phone is normalized for editing, and saveStaffSheet formats it again with
    // AzPhone.format before sending.
    val phoneState = remember { mutableStateOf(e?.phone?.let { AzPhone.normalize(it) } ?: "") }
    val rateState = remember { mutableStateOf(e?.hourlyRate?.let { accShortNum(it) } ?: "") }
    // A salary or percent of zero or less starts as an empty field, not "0".
    var salaryState = remember { mutableStateOf(e?.salaryMonth?.takeIf { it > 0 }?.let { accShortNum(it) } ?: "") }
    var pctState = remember { mutableStateOf(e?.salesPct?.takeIf { it > 0 }?.let { accShortNum(it) } ?: "") }
    // Any stored base other than "branch" starts as "own".
    var baseState = remember { mutableStateOf(if (e?.salesBase == "branch") "branch" else "own") }
    // A new employee defaults to the "waiter" role.
    var roleState = remember { mutableStateOf(e?.role ?: "waiter") }
    // The PIN always starts empty, because the existing PIN is never loaded. On edit, an empty PIN
    // keeps the current one.
    val pinState = remember { mutableStateOf("") }
    var pinClearState = remember { mutableStateOf(false) }
    val photoState = remember { mutableStateOf<AccUpload?>(null) }
    var busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }

    // Options are rebuilt when the role list or the selected role changes.
    val roleOptions = remember(roles, roleState.value) {
        buildList {
            // A role with a blank name is labelled through accRoleLabel with an empty list.
            roles.forEach { add(it.code to it.name.ifBlank { accRoleLabel(it.code, emptyList()) }) }
            if (isEmpty()) listOf("manager", "waiter", "cook", "barista").forEach { add(it to accRoleLabel(it, emptyList())) }
            // For example, an employee whose role is "host" while the shop's roles lack it gets a
            // "host" entry appended, so the picker still shows the current value.
            if (none { it.first == roleState.value }) add(roleState.value to accRoleLabel(roleState.value, roles))
        }
    }

    // e is non-null whenever isNew is false, so the title can use its name.
    val title = if (isNew) wt("staff_add_btn") else wt("staff_edit_btn") + " — " + e!!.name
    // onSave passes the state holders, not their values, so saveStaffSheet reads what is in the
    // fields at click time. Saving needs a non-blank name and position.
    DSheet(
        title = title,
        onClose = onCancel,
        onSave = { saveStaffSheet(e, branchId, scope, errorState, pinState, pinClearState, nameState, positionState, phoneState, rateState, salaryState, pctState, baseState, roleState, busyState, isNew, onDone, photoState) },
        saveLabel = if (isNew) wt("staff_add_btn") else wt("staff_save_btn"),
        width = 640.dp,
        busy = busyOf(busyState),
        canSave = nameOf(nameState).isNotBlank() && positionOf(positionState).isNotBlank(),
        errorMsg = errorOf(errorState),
    ) {
        // Name and position side by side.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            // Each field reads and writes its holder through the small generic accessors at the
            // end of the file.
            DField(wt("staff_full_name_label"), value = nameOf(nameState), onChange = { setNameOf(nameState,it)}, modifier = Modifier.weight(1f))
            DField(wt("staff_position_label"), value = positionOf(positionState), onChange = { setPositionOf(positionState,it)}, modifier = Modifier.weight(1f), placeholder = wt("staff_position_placeholder"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // This phone value is what saveStaffSheet formats. An empty value is sent as an empty
            // phone.
            AccPhoneField(wt("staff_phone_label"), phoneOf(phoneState), { setPhoneOf(phoneState,it)}, Modifier.weight(1f))
            // Role options come from the shop's roles, falling back to the standard four;
            // the current role is always included.
            DPicker(wt("staff_role_label"), roleOptions, roleOf(roleState), { setRoleOf(roleState,it)}, modifier = Modifier.weight(1f))
        }
        // The hint sits under the phone and role row.
        AccHint(wt("role_hint"))
        // Pay: hourly rate and monthly salary.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            // Rate, salary and percent stay free text here, and accNumField converts them when the
            // form is built.
            DField(wt("staff_rate_label"), value = rateOf(rateState), { setRateOf(rateState,it)}, modifier = Modifier.weight(1f), mono = true)
            DField(wt("pr_salary_label"), value = salaryOf(salaryState), { setSalaryOf(salaryState,it)}, modifier = Modifier.weight(1f), mono = true)
        }
        // Percent payout, accrued on own or branch sales.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
             // The percent and its base are saved as sales_pct and sales_base.
             DField(wt("pr_pct_label"), value = pctOf(pctState), { setPctOf(pctState,it)}, modifier = Modifier.weight(1f), mono = true)
            // The option codes "own" and "branch" are the only values baseState can hold.
            DPicker(wt("pr_base_label"), listOf("own" to wt("pr_base_own"), "branch" to wt("pr_base_branch")), baseOf(baseState), { setBaseOf(baseState,it)}, modifier = Modifier.weight(1f))
        }
        // PIN: up to 4 digits, masked. On edit, the checkbox marks it for clearing and disables the field.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
             // Input is reduced to digits and cut to four. For example, typing "12a345" leaves
             // "1234". While clearing is checked the field is disabled, and saveStaffSheet ignores
             // any digits left in it.
             DField(wt("pin_label"), value = pinOf(pinState), { setPinOf(pinState,it.filter { c -> c.isDigit() }.take(4))}, modifier = Modifier.weight(1f), placeholder = if (isNew) "" else wt("pin_keep"), password = true, enabled = !pinClearOf(pinClearState))
            // The clear checkbox exists only on edit. On create, a spacer keeps the PIN field at
            // half width.
            if (!isNew) Box(Modifier.weight(1f).height(H), contentAlignment = Alignment.CenterStart) {
                DCheck(wt("pin_clear"), pinClearOf(pinClearState), { setPinClearOf(pinClearState,it)})
            } else Spacer(Modifier.weight(1f))
        }
        // The current image is shown, and a newly picked upload is kept in photoState until save.
        AccPhotoField(if (isNew) wt("staff_photo_label") else wt("staff_new_photo_label"), e?.image, photoOf(photoState), { setPhotoOf(photoState,it)})
    }
}

// Sheet for setting a staff member's login (phone and password), with an
// option to remove existing login access after confirmation.
@Composable
private fun StaffLoginSheet(e: AccEmployee, onDone: () -> Unit, onCancel: () -> Unit) {
    // Requests from this sheet run in this scope, through postStaffLogin.
    val scope = rememberCoroutineScope()
    // Phone and password always start empty and are never prefilled from the employee.
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val askRemove = remember { mutableStateOf(false) }

    // The arguments are positional: title, close, save, save label, width, busy, canSave and
    // error. Saving needs both phone and password to be non-empty.
    DSheet(
        wt("employee_login_btn") + " \u2014 " + e.name,
        onCancel,
        { setStaffLoginAccount(e, phone, password, scope, error, busy, onDone) },
        wt("branch_save_btn"),
        520.dp,
        busy.value,
        phone.value.isNotEmpty() && password.value.isNotEmpty(),
        error.value,
        leftActions = {
            if (e.hasLogin) {
                // Removal is offered only for an existing login, is disabled while a request runs,
                // and only opens a confirmation.
                DButton(wt("branch_remove_access_btn"), Icons.Outlined.KeyOff, BtnKind.Danger, !busy.value) {
                    askRemove.value = true
                }
            }
        },
    ) {
        if (e.hasLogin) {
            // The pill marks an existing login. The fields still start empty and replace the login
            // on save.
            AccPill(wt("employee_login_active"), NQ.TealDark, NQ.Teal50)
        }
        // This value is sent with "+994" in front, unlike the staff form, which uses
        // AzPhone.format.
        AccPhoneField(wt("branch_login_phone_label"), phone.value, { phone.value = it })
        DField(
            wt("branch_login_password_label"),
            password.value,
            { password.value = it },
            placeholder = wt("branch_login_password_placeholder"),
            password = true,
        )
        // The hint sits under the password field.
        AccHint(wt("employee_login_hint"))
    }

    // Confirming hands off to removeStaffLoginAccount, and dismissing just hides the dialog.
    if (askRemove.value) {
        DConfirm(
            wt("employee_login_remove_confirm"),
            e.name,
            wt("branch_remove_access_btn"),
            true,
            { askRemove.value = false },
            { removeStaffLoginAccount(e, askRemove, scope, error, busy, onDone) },
        )
    }
}

/** Checks the PIN and saves the staff form, creating a new employee or updating the existing one. */
private fun saveStaffSheet(
    e: AccEmployee?,
    branchId: Int,
    scope: CoroutineScope,
    err: MutableState<String?>,
    pin: MutableState<String>,
    pinClear: MutableState<Boolean>,
    name: MutableState<String>,
    position: MutableState<String>,
    phone: MutableState<String>,
    rate: MutableState<String>,
    salary: MutableState<String>,
    pct: MutableState<String>,
    base: MutableState<String>,
    role: MutableState<String>,
    busy: MutableState<Boolean>,
    isNew: Boolean,
    onDone: () -> Unit,
    photo: MutableState<AccUpload?>,
) {
    // Clearing the old error first means a retry that passes shows no stale message.
    err.value = null
    // Because the field caps input at four digits, this rejects a PIN of one to three digits. For
    // example, "12" sets pin_invalid and nothing is sent. An empty PIN or a checked clear box
    // passes.
    if (pin.value.isNotEmpty() && pin.value.length != 4 && !pinClear.value) {
        err.value = wt("pin_invalid")
        return
    }
    // When clearing, the PIN is sent as "". An edit with the field left empty also sends "", so
    // only the pin_clear flag below tells the two apart.
    val form = mutableMapOf(
        "name" to name.value.trim(),
        "position" to position.value.trim(),
        "phone" to if (phone.value.isEmpty()) "" else AzPhone.format(phone.value),
        "hourly_rate" to accNumField(rate.value),
        "salary_month" to accNumField(salary.value),
        "sales_pct" to accNumField(pct.value),
        "sales_base" to base.value,
        "role" to role.value,
        "pin" to if (pinClear.value) "" else pin.value,
    )
    // An edit is identified by id. A create is tied to the branch through branch_id instead.
    if (e != null) {
        form["id"] = e.id.toString()
        if (pinClear.value) form["pin_clear"] = "1"
    } else {
        form["branch_id"] = branchId.toString()
    }
    // busy is set before launching and reset once a result arrives, whether it is Ok or Err.
    busy.value = true
    scope.launch {
        // The endpoint follows isNew. For example, editing an employee posts to
        // panel/employee-update with their id in the form.
        val endpoint = if (isNew) "panel/employee-create" else "panel/employee-update"
        // The photo goes with the multipart request only when one was picked. Otherwise
        // photo.value is null.
        val r = accMultipart(endpoint, form, photo.value)
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                // On success, onDone closes the sheet and reloads the list in StaffScreen.
                Toast.show(wt(if (isNew) "staff_added" else "staff_updated"))
                onDone()
            }
            is ApiResult.Err ->
                err.value = r.message.ifBlank {
                    wt(if (isNew) "staff_add_failed" else "staff_update_failed")
                }
        }
    }
}

/**
 * Posts a staff login account change (set or remove) to the API and reports the result through
 * the toast or the error state.
 */
private fun postStaffLogin(
    scope: CoroutineScope,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
    form: Map<String, Any?>,
    ok: String,
    fail: String,
) {
    // Set and remove share this path. Only the form and the two messages differ.
    err.value = null
    busy.value = true
    scope.launch {
        // Both the set and remove forms post to panel/employee-access-update.
        val r = Api.post("panel/employee-access-update", form)
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(ok)
                // onDone clears loginFor and reloads the list, which closes the sheet.
                onDone()
            }
            is ApiResult.Err -> err.value = r.message.ifBlank { fail }
        }
    }
}

/** Sets or updates the staff member's login credentials. */
private fun setStaffLoginAccount(
    e: AccEmployee,
    phone: MutableState<String>,
    password: MutableState<String>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    // The phone value is sent with "+994" prepended, together with the password as typed.
    postStaffLogin(
        scope, err, busy, onDone,
        form = mapOf(
            "id" to e.id,
            "login_phone" to "+994${phone.value}",
            "login_password" to password.value,
        ),
        ok = wt("employee_login_saved"),
        fail = wt("employee_login_save_failed"),
    )
}

/** Closes the removal prompt and removes the staff login account. */
private fun removeStaffLoginAccount(
    e: AccEmployee,
    askRemove: MutableState<Boolean>,
    scope: CoroutineScope,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    // The prompt closes before the request is launched. The sheet's busy state then covers the
    // wait, and any error appears in the sheet.
    askRemove.value = false
    // The form carries only the id and the login_remove flag.
    postStaffLogin(
        scope, err, busy, onDone,
        form = mapOf("id" to e.id, "login_remove" to "1"),
        ok = wt("employee_login_removed"),
        fail = wt("employee_login_remove_failed"),
    )
}

// Readers and writers of the staff sheet's field states.
private fun <T> nameOf(s: MutableState<T>): T = s.value
/**
 * The setters store exactly what they are given. Any filtering, such as the PIN's, happens in the
 * caller's lambda.
 */
private fun <T> setNameOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> positionOf(s: MutableState<T>): T = s.value
private fun <T> setPositionOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> phoneOf(s: MutableState<T>): T = s.value
private fun <T> setPhoneOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> roleOf(s: MutableState<T>): T = s.value
private fun <T> setRoleOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> rateOf(s: MutableState<T>): T = s.value
private fun <T> setRateOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> salaryOf(s: MutableState<T>): T = s.value
private fun <T> setSalaryOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> pctOf(s: MutableState<T>): T = s.value
private fun <T> setPctOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> baseOf(s: MutableState<T>): T = s.value
private fun <T> setBaseOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> pinOf(s: MutableState<T>): T = s.value
private fun <T> setPinOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> pinClearOf(s: MutableState<T>): T = s.value
private fun <T> setPinClearOf(s: MutableState<T>, v: T) { s.value = v }
private fun <T> photoOf(s: MutableState<T>): T = s.value
private fun <T> setPhotoOf(s: MutableState<T>, v: T) { s.value = v }
/**
 * busy and error have only readers here, because saveStaffSheet writes their holders directly.
 */
private fun <T> busyOf(s: MutableState<T>): T = s.value
private fun <T> errorOf(s: MutableState<T>): T = s.value
