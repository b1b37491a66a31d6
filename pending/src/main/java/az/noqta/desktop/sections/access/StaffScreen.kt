package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DTable
import az.noqta.desktop.ui.kit.rememberLoad
import com.google.gson.JsonElement
import kotlinx.coroutines.launch

/**
 * Nine width and alignment pairs, one per table column. The count must match the columns list
 * below.
 */
private val STAFF_COLS = listOf(
    3.2f to Align.Start, 2f to Align.Start, 2f to Align.Start, 2f to Align.Start,
    0.9f to Align.End, 0.9f to Align.End, 0.8f to Align.End,
    1.8f to Align.Start, 1.0f to Align.End,
)

/**
 * Any salesBase other than "branch", including an empty value, is labelled as the employee's own
 * base.
 */
private fun baseLabel(b: String): String = when (b) {
    "branch" -> wt("pr_base_branch")
    else -> wt("pr_base_own")
}
private const val M = "staff"

@Composable
fun StaffScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()

    // işçilərin rol adlarını göstərmək üçün rollar siyahısı
    val roles = remember { mutableStateOf(listOf<AccRole>()) }

    val (state, reload) = rememberLoad(bid) {
        // A branch id of zero or below never reaches the server; the load fails with the
        // branch-not-found message, and the add button is disabled for the same condition.
        if (bid <= 0) return@rememberLoad ApiResult.Err(wt("branch_not_found"))
        // Roles are fetched before employees so that role names are available when rows are built.
        // A failed role load does not stop the employee list; roles then keep their previous
        // value.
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

    // A failed or pending load yields an empty list, so the table, filter and export all work on
    // zero rows.
    val all = (state.loaded as JsonElement?)?.objs()?.map { AccEmployee.from(it) } ?: emptyList()
    val q = search.value.trim().lowercase()
    // Search matches the role name as displayed as well as name, position and phone,
    // case-insensitively, against the trimmed query. A blank query shows every row.
    val rowsF = if (q.isEmpty()) all else all.filter {
        "${it.name} ${it.position} ${it.phone} ${roleTag(roles, it)}".lowercase().contains(q)
    }
    // Sorting is stable, so rows with equal keys keep their server order. "position" is listed in
    // the key note but falls to the name branch here, as does any unknown key.
    val sorted = rowsF.sortedWith(Comparator { a, b ->
        val av: Comparable<*>; val bv: Comparable<*>
        when (sortKey.value) {
            "salary" -> { av = "%015.2f".format(a.salaryMonth); bv = "%015.2f".format(b.salaryMonth) }
            "role" -> { av = roleTag(roles, a).lowercase(); bv = roleTag(roles, b).lowercase() }
            "phone" -> { av = a.phone; bv = b.phone }
            else -> { av = a.name.lowercase(); bv = b.name.lowercase() }
        }
        compareValues(av, bv)
    })
    // Descending order reverses the sorted list rather than the comparator, so ties also come out
    // in reverse.
    val rows = if (asc.value) sorted else sorted.reversed()

    DPage(
        title = wt("nav_access_staff"),
        subtitle = ctx.session.branchName,
        actions = {
            DSearch(search.value, { search.value = it })
            DExportButton(
                module = M,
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
            DTable(
                columns = listOf(
                    wt("staff_full_name_label"), wt("staff_position_label"), wt("staff_role_label"),
                    wt("staff_phone_label"), wt("staff_rate_label"), wt("pr_salary_label"),
                    wt("pr_pct_label"), wt("pr_base_label"), "",
                ),
                columnFractions = STAFF_COLS,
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
                        // The first column shows position under the name, so column 1 repeats it;
                        // position is only shown here when not blank.
                        0 -> Column {
                            Text(e.name, style = MaterialTheme.typography.labelLarge)
                            if (e.position.isNotBlank()) Text(e.position, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        1 -> Text(e.position.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
                        2 -> Text(roleTag(roles, e), style = MaterialTheme.typography.bodyMedium)
                        3 -> Text(e.phone.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium)
                        4 -> Text(e.hourlyRate?.let { money2(it) } ?: "—",
                            style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.End)
                        5 -> Text(money2(e.salaryMonth), style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.End, fontWeight = FontWeight.SemiBold)
                        6 -> Text(accShortNum(e.salesPct), style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.End)
                        7 -> Text(baseLabel(e.salesBase), style = MaterialTheme.typography.bodyMedium)
                        else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                            DButton(wt("employee_login_btn"),
                                selected = e.hasLogin,
                                stable = true,
                                onClick = { loginFor.value = e })
                            Spacer(Modifier.width(4.dp))
                            DIconButton(Icons.Outlined.EditNote, contentDescription = wt("tt_employee_edit"),
                                onClick = { editing.value = e })
                            // The 2FA reset is offered only to employees that have a login.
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
        // When editing is null the sheet is opened in create mode.
        val ed = editing.value
        StaffSheet(
            employee = ed,
            branchId = bid,
            roles = roles.value,
            onDismiss = {
                creating.value = false
                editing.value = null
                reload()
            },
            onClosed = {
                creating.value = false
                editing.value = null
            },
        )
    }
    // ---- giriş qaralaması (yarat / yenilə) ----
    loginFor.value?.let { emp ->
        StaffLoginSheet(
            employee = emp,
            onDismiss = { loginFor.value = null; reload() },
            onClosed = { loginFor.value = null },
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
                    // The confirmation stays visible until the mutation call returns, and it is
                    // cleared whether or not the call succeeded.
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
                    // Same order as delete: the mutation is awaited first, then the dialog is
                    // cleared.
                    accMutate("employee-twofa-reset", mapOf("id" to emp.id), reload)
                    confirm2fa.value = null
                }
            },
        )
    }
}
