/*
 * Picks an empty-state placeholder or the roster table, and hands all shared screen state
 * unchanged to the table content.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx

/** Roster body — empty state OR the clickable roster table, inside the scroll. */
@Composable
internal fun ColumnScope.StaffScreenListContent(
    all: List<AccEmployee>,
    rows: List<AccEmployee>,
    sortKey: MutableState<String?>, asc: MutableState<Boolean>,
    editing: MutableState<AccEmployee?>,
    roles: MutableState<List<AccRole>>, ctx: Ctx,
    loginFor: MutableState<AccEmployee?>,
    confirm2fa: MutableState<AccEmployee?>,
    confirmDelete: MutableState<AccEmployee?>
) {
    // This is tested on `all`, not `rows`. If `all` has entries but `rows` is empty, the table
    // still draws and shows its own hint.
    if (all.isEmpty()) {
        AccEmpty(wt("staff_none_yet"), Icons.Outlined.Groups)
    } else {
        // Table cells read these columns by index 0–6, so their order matters. Only the first four
        // carry a sortKey, and the two icon columns use fixed widths instead of weights.
        val cols = listOf(
            AccCol(wt("staff_full_name_label"), 2.2f, sortKey = "name"),
            AccCol(wt("staff_role_label"), 1.8f, sortKey = "role"),
            AccCol(wt("staff_phone_label"), 1.4f, sortKey = "phone"),
            AccCol(wt("pr_salary_label"), 1.3f, sortKey = "salary", rightAlign = true),
            AccCol("", w = 24.dp),
            AccCol(wt("employee_login_btn"), 1.1f),
            AccCol("", w = 36.dp)
        )
        AccTableCard {
            StaffScreenTableContent(
                cols = cols, rows = rows, sortKey = sortKey, asc = asc, editing = editing,
                roles = roles, ctx = ctx, loginFor = loginFor, confirm2fa = confirm2fa,
                confirmDelete = confirmDelete
            )
        }
    }
}
