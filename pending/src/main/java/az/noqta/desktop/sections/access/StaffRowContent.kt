/*
 * Draws one staff member as the cells of a table row, giving each cell the column spec at indexes
 * 0 to 6 of cols through accCol and the row's scope, so cols needs at least seven entries. The
 * class is itself a composable RowScope lambda, so an instance can be passed wherever row content
 * is expected. The more menu does nothing itself: each action writes this employee into one of
 * four shared MutableState holders, and whoever reads those states handles editing, login or
 * confirmation.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

/**
 * One staff row: avatar/name/position, role tag, phone, salary (+ rate / sales cut),
 * login chip, then the ⋮ more menu (Edit, Login, 2FA reset for owners, Delete).
 */
class StaffRowContent(
    private val cols: List<AccCol>,
    private val employee: AccEmployee,
    private val roles: MutableState<List<AccRole>>,
    private val ctx: Ctx,
    private val editing: MutableState<AccEmployee?>,
    private val loginFor: MutableState<AccEmployee?>,
    private val confirm2fa: MutableState<AccEmployee?>,
    private val confirmDelete: MutableState<AccEmployee?>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Shadows each property with a local, and the menu's onClick lambdas further down capture
        // these locals.
        val employee = employee
        val roles = roles
        val ctx = ctx
        val editing = editing
        val loginFor = loginFor
        val confirm2fa = confirm2fa
        val confirmDelete = confirmDelete

        Row(
            modifier = accCol(Modifier, cols[0], scope),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccAvatar(employee.image, employee.name)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    employee.name,
                    style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A blank position adds no second line, so the name sits alone in the column.
                if (employee.position.isNotBlank()) {
                    Text(
                        employee.position,
                        style = inter(12.sp, color = NQ.gray),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // Passes the roles state holder itself, not its current list, to staffTag.
        AccCell(staffTag(roles, employee), accCol(Modifier, cols[1], scope))
        // A blank phone, including one of only spaces, shows an em dash.
        AccCell(
            employee.phone.ifBlank { "—" },
            accCol(Modifier, cols[2], scope),
        )
        Column(
            modifier = accCol(Modifier, cols[3], scope),
            horizontalAlignment = Alignment.End,
        ) {
            // Any salary of zero or below shows an em dash, so 0.0 renders as "—" and 1200.0 goes
            // through moneyAzn.
            Text(
                text = if (employee.salaryMonth > 0.0) moneyAzn(employee.salaryMonth) else "—",
                style = inter(13.sp, FontWeight.Medium, NQ.black),
                maxLines = 1,
            )
            // takeIf turns a rate of zero or below into null, so a null rate and a 0.0 rate both
            // hide the rate line.
            val rate = employee.hourlyRate?.takeIf { it > 0.0 }
            if (rate != null) {
                Text(
                    text = moneyAzn(rate) + " · " + wt("staff_rate_label"),
                    style = inter(11.sp, color = NQ.gray),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The sales line shows the percentage through accShortNum, then "% · " and the label
            // for salesBase, and only when salesPct is above zero.
            if (employee.salesPct > 0.0) {
                Text(
                    text = accShortNum(employee.salesPct) + "% · " + baseLabel(employee.salesBase),
                    style = inter(11.sp, color = NQ.gray),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Column 4 stays empty, and the spacer still takes its width so later cells line up with
        // the header.
        Spacer(accCol(Modifier, cols[4], scope))
        Box(
            modifier = accCol(Modifier, cols[5], scope),
            contentAlignment = Alignment.TopStart,
        ) {
            // Shows the active-login chip only when the employee has a login, and an em dash
            // otherwise.
            if (employee.hasLogin) {
                AccPill(
                    wt("employee_login_active"),
                    NQ.tealDark,
                    NQ.teal50,
                )
            } else {
                Text("—", style = inter(13.sp, color = NQ.faint))
            }
        }
        Box(
            modifier = accCol(Modifier, cols[6], scope),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Menu order is Edit, Login, an optional 2FA reset, then Delete last, marked as
            // dangerous and set off by a divider.
            val actions = buildList {
                add(AccAction(wt("staff_edit_btn"), Icons.Outlined.Edit, onClick = { editing.value = employee }))
                add(AccAction(wt("employee_login_btn"), Icons.Outlined.Key, onClick = { loginFor.value = employee }))
                // The reset appears only when the employee has 2FA and the current session is an
                // owner's; either check failing leaves three actions.
                if (employee.has2fa && ctx.session.isOwner()) {
                    add(AccAction(wt("twofa_reset"), Icons.Outlined.LockReset, onClick = { confirm2fa.value = employee }))
                }
                add(
                    AccAction(
                        wt("staff_delete_btn"),
                        Icons.Outlined.Delete,
                        danger = true,
                        divider = true,
                        onClick = { confirmDelete.value = employee },
                    )
                )
            }
            AccMoreMenu(actions = actions)
        }
    }
}
