/*
 * Draws the roster table: a sortable header, a hint when no rows remain, and one row per employee.
 * Nothing here opens a dialog or calls the server. Each click only writes an employee or a flag
 * into one of the MutableState holders the caller passed in (editing, confirm2fa, loginFor,
 * confirmDelete, or the sort pair), and the caller reacts to those changes.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Fmt
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.AppColors
import az.noqta.desktop.ui.kit.Avatar
import az.noqta.desktop.ui.kit.InterFamily
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.OffRect
import az.noqta.desktop.ui.kit.PurpleDeep
import az.noqta.desktop.ui.kit.PurpleSoft
import az.noqta.desktop.ui.kit.inter

/** Roster table content inside the AccTableCard: sortable header, empty hint and one clickable row per employee. */
@Composable
internal fun ColumnScope.StaffScreenTableContent(
    cols: List<AccCol>, rows: List<AccEmployee>,
    sortKey: MutableState<String?>, asc: MutableState<Boolean>,
    editing: MutableState<AccEmployee?>,
    roles: MutableState<List<AccRole>>, ctx: Ctx,
    loginFor: MutableState<AccEmployee?>,
    confirm2fa: MutableState<AccEmployee?>,
    confirmDelete: MutableState<AccEmployee?>
) {
    // Clicking the current sort column flips its direction, while clicking another column selects
    // it and resets to ascending. For example, from name ascending, a click on name gives
    // descending, and a click on role then gives role ascending.
    AccHeader(cols, sortKey.value, asc.value) { k ->
        if (k == sortKey.value) asc.value = !asc.value else { sortKey.value = k; asc.value = true }
    }
    // Drawn before the loop, so the header stays visible while rows is empty.
    if (rows.isEmpty()) {
        Text(wt("staff_none_yet"), modifier = Modifier.padding(16.dp), style = inter(13.sp, color = NQ.gray))
    }
    // Clicking anywhere on a row puts that employee into editing. The shield, login and delete
    // controls set separate states.
    rows.forEach { e ->
        AccRow(onClick = { editing.value = e }) {
            AccCell(cols[0]) {
                // The initial is the first non-space character, uppercased, so "  ali" gives "A".
                // A blank name gives "?".
                Avatar(initial = e.name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?", color = ctx.accent, size = 30.dp)
                // Together with the column's start padding below, this leaves 20dp between the
                // avatar and the name.
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(e.name, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = AppColors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The position line is drawn only when position is non-null and not blank.
                    e.position?.takeIf { it.isNotBlank() }?.let {
                        Text(it, fontFamily = InterFamily, fontSize = 10.sp, color = AppColors.text3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // The chip text comes from roleNameOf with roleId and the current roles list, so
            // changing roles recomposes and relabels the chips.
            AccCell(cols[1]) { AccChip(roleNameOf(e.roleId, roles.value), ctx.accent) }
            // A blank phone shows a dash.
            AccCell(cols[2]) { AccDim(e.phone.ifBlank { "—" }) }
            // A blank salary shows a dash. Otherwise Fmt.num's output is joined to payCurrency
            // with one space.
            AccCell(cols[3]) { AccVal(e.paySalary.takeIf { it.isNotBlank() }?.let { "${Fmt.num(it)} ${e.payCurrency}" } ?: "—") }
            // 2FA shield: highlighted when enabled; tapping asks to toggle two-factor auth.
            AccCell(cols[4], align = Alignment.CenterHorizontally) {
                // totpEnabled picks only the colours. The click stores the employee in confirm2fa
                // and changes nothing itself.
                val on = e.totpEnabled
                Box(modifier = Modifier.size(24.dp).clip(OffRect).background(if (on) AppColors.success.copy(alpha = 0.15f) else AppColors.surface2).clickable { confirm2fa.value = e }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Shield, null, tint = if (on) AppColors.success else AppColors.text3, modifier = Modifier.size(13.dp))
                }
            }
            AccCell(cols[5]) {
                // A null or blank userId means no login is linked, so a clickable label sets
                // loginFor. Otherwise a static connected badge shows, with no click action.
                if (e.userId.isNullOrBlank()) {
                    Text(wt("employee_login_btn"), fontFamily = InterFamily, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = ctx.accent, modifier = Modifier.clickable { loginFor.value = e })
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.VpnKey, null, tint = AppColors.success, modifier = Modifier.size(12.dp))
                        Spacer(Modifier.width(5.dp))
                        Text(wt("employee_login_connected"), fontFamily = InterFamily, fontSize = 10.5.sp, color = AppColors.success, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Delete tile: tapping asks to confirm the deletion.
            AccCell(cols[6], align = Alignment.CenterHorizontally) {
                // Stores the employee in confirmDelete. This tile removes nothing itself.
                Box(modifier = Modifier.size(36.dp).clip(OffRect).background(PurpleSoft).clickable { confirmDelete.value = e }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.Delete, null, tint = PurpleDeep, modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}
