/*
 * Shows the staff list for an access section: it loads employees and roles, filters them by a
 * search string, sorts them with chips and shows them in a paged list of cards. A `clock` counter
 * is the single reload trigger, and every save, delete or 2FA reset ends by bumping it so the
 * fetch runs again. The screen's content depends on state: a login sheet takes priority over the
 * staff editor sheet, which takes priority over the list. Delete and 2FA reset go through a
 * confirm dialog before any coroutine starts.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues as ComposePaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.runAction
import kotlinx.coroutines.launch

@Composable
fun StaffScreen(ctx: Ctx) {
    // ── data ──
    var staff by remember { mutableStateOf<List<AccEmployee>>(emptyList()) }
    var roles by remember { mutableStateOf<List<AccRole>>(emptyList()) }
    var ready by remember { mutableStateOf(false) }
    var clock by remember { mutableStateOf(0) } // bumped on every reload to restart the fetch

    // ── view state ──
    var search by remember { mutableStateOf("") }
    var sortKey by remember { mutableStateOf(SORT_ROLE) }
    var asc by remember { mutableStateOf(true) }
    var editing by remember { mutableStateOf<AccEmployee?>(null) } // non-null = staff sheet open
    var creating by remember { mutableStateOf(false) }
    var loginFor by remember { mutableStateOf<AccEmployee?>(null) }
    var confirmDelete by remember { mutableStateOf<AccEmployee?>(null) }
    var confirm2fa by remember { mutableStateOf<AccEmployee?>(null) }

    LaunchedEffect(clock) {
        // Runs again each time `clock` changes, so calling `reload` is the only way to refresh
        // after a change.
        val r = getAccess()
        val list = r.data?.employees
        // When the fetch fails or has no employee list, the previous `staff` and `roles` are kept
        // unchanged.
        if (r.ok && list != null) {
            staff = list
            roles = r.data.roles
        }
        // Set even on failure, so the list stops waiting and shows its empty text instead.
        ready = true
    }
    val reload = { clock++; Unit }   // returns Unit — launchers expect () -> Unit
    val scope = rememberCoroutineScope()

    if (!gate || ctx !is Ctx.User) { AccessPlace(wt("no_noqta"), wt("no_noqta_sub")); return }
    // The permission check only applies once data is ready, and a null permissions object counts
    // as no access, so the screen then renders nothing.
    if (ready && gate && !(ctx.s.permissions?.view("staff") ?: false)) return

    // Falls back to 0 when no role option matches `MANAGER_SLUG`, for example before roles have
    // loaded.
    val managerRole = roleOptions(roles).firstOrNull { it.v == MANAGER_SLUG }?.id ?: 0

    // Builds the subtitle from the role label, then the PIN and 2FA badges joined with " · ", e.g.
    // a role label, then " · ", then the PIN text for a user who has a PIN but no 2FA.
    fun tag(e: AccEmployee): String =
        accRoleLabel(e.role, roles, e.isLegacyRole()) +
        (if (e.hasPin) " · ${wt("pin_has")}" else "") +
        (if (e.has2fa) " · ${wt("twofa_badge")}" else "")
    val filtered = remember(staff, search) {
        // Matching ignores case and checks both the display label and the full tag, so typing a
        // role name or a badge word also finds rows; a blank search keeps everyone.
        staff.filter { search.isBlank() || it.label().contains(search, true) || tag(it).contains(search, true) }
    }
    // Recomputed whenever the filter, the sort key or the direction changes.
    val sorted = remember(staff, filtered, sortKey, asc) { staffRows(filtered, sortKey, asc, roles).toList() }

    // The login sheet replaces the whole screen; closing it reloads, because an account may have
    // been created or changed.
    if (loginFor != null) { LoginAccountSheet(loginFor!!, managerRole) { loginFor = null; reload() }; return }
    // The same sheet serves create (with `editing` null) and edit. Only a save reloads; cancel
    // just clears both flags.
    if (editing != null || creating) {
        StaffSheet(editing, roles,
            onSaved = { creating = false; editing = null; reload() },
            onCancel = { creating = false; editing = null },
            onLogin = { loginFor = it })
        return
    }

    Column(Modifier.fillMaxSize().background(Strip)) {
        Spacer(Modifier.height(14.dp))
        SearchHeaderRow(sorted, wt("staff_col"), wt("staff_count_suffix"), wt("staff_empty"),
            wt("staff_search_ph"), search, { search = it }, { creating = true }, wt("add_staff"))
        // ── sort chips ──
        LazyRow(Modifier.padding(vertical = 12.dp),
            contentPadding = ComposePaddingValues(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val opts = listOf(SORT_ROLE to "sort_role", SORT_NAME to "sort_name",
                SORT_PIN to "sort_pin", SORT_2FA to "sort_twofa")
            // Each chip pairs a sort constant with the key of its label text.
            items(opts) { (key, labelKey) ->
                val on = sortKey == key
                Row(modifier = Modifier.clip(RoundedCornerShape(Rd.pill))
                    .background(if (on) Accent else CardBg)
                    .border(1.dp, if (on) Accent else Line, RoundedCornerShape(Rd.pill))
                    .clickable { if (sortKey == key) asc = !asc else { sortKey = key; asc = true } }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(wt(labelKey) + (if (on) " · ${if (asc) "A-Z" else "Z-A"}" else ""),
                        color = if (on) OnAccent else MutedInk,
                        fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                    // The close icon appears only on the active chip, and tapping it runs the same
                    // toggle as the rest of the chip.
                    if (on) { Spacer(Modifier.width(6.dp)); Icon(icClose, null, Modifier.size(12.dp), tint = OnAccent) }
                }
            }
        }
        // ── 2FA reset cards ──
        sorted.filter { it.has2fa }.forEach { e ->
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(Rd.md)).background(Color(0xFFFFF7ED))
                .border(1.dp, Color(0xFFF59E0B), RoundedCornerShape(Rd.md))
                .padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Every sorted employee with 2FA on gets one of these warning cards above the
                // list, so the search also hides cards for people it filters out.
                Column(Modifier.weight(1f)) {
                    Text(wt("twofa_alert"), color = DangerFg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Text(e.label(), color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Box(Modifier.clip(RoundedCornerShape(Rd.md)).background(Danger)
                    .clickable { confirm2fa = e }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                    Text(wt("twofa_reset"), color = DangerOn, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        // The empty text separates "no staff at all" from "no search matches", and rows are keyed
        // by `id_`.
        PagedColumn(sorted, { ready }, { it.id_ }, Modifier.weight(1f).padding(horizontal = 20.dp), emptyText = if (staff.isEmpty()) wt("staff_empty") else wt("staff_no_results")) { e ->
            StaffRow(e, tag(e), { editing = e }, { loginFor = e }, { confirmDelete = e })
        }
    }

    // ── destructive confirms ──
    if (confirmDelete != null) {
        // The employee is copied to a local first, because the confirm callback clears
        // `confirmDelete` before the coroutine runs.
        val e = confirmDelete!!
        VConfirm(wt("staff_del_ttl"), wt("staff_del_body"), wt("staff_del_cancel"), wt("staff_del_ok"),
            { confirmDelete = null }) {
            confirmDelete = null
            // `reload` is passed in so the list refreshes after the delete finishes.
            scope.launch { deleteEmployee(e, reload) }
        }
    }
    if (confirm2fa != null) {
        val e = confirm2fa!!
        VConfirm(wt("twofa_confirm_title"), wt("twofa_confirm_body"), wt("cancel"), wt("twofa_reset"),
            { confirm2fa = null }) {
            confirm2fa = null
            // `runAction` gets the success message, the reset call and a follow-up that reloads
            // the data.
            runAction(scope, wt("twofa_reset_done"), { resetTwofa(e) }, { reload() })
        }
    }
}

// ════════════════════════════════════════════════════════════
// STAFF ROW  (one card — avatar + name + role tag + more menu)
// ════════════════════════════════════════════════════════════

@Composable
private fun StaffRow(e: AccEmployee, tag: String, onEdit: () -> Unit, onLogin: () -> Unit, onDelete: () -> Unit) {
    // Each row keeps its own menu-open flag, so only the row that was tapped shows its menu.
    var menu by remember { mutableStateOf(false) }
    // Tapping anywhere on the card opens the editor, the same as the menu's edit entry.
    SelectCard(false, onEdit, Modifier.padding(vertical = 3.dp)) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarThumb(e.photoUrl, e.label(), 34.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(e.label(), color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(tag, color = MutedInk, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Box {
                Box(Modifier.clip(RoundedCornerShape(Rd.pill)).clickable { menu = true }
                    .padding(horizontal = 8.dp, vertical = 6.dp)) { Text("⋯", color = MutedInk, fontSize = 14.sp) }
                // Each entry runs its callback and then closes the menu. Dismissing the menu by
                // clicking outside it only closes it.
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text(wt("staff_edit")) }, { onEdit(); menu = false })
                    DropdownMenuItem({ Text(wt("staff_login")) }, { onLogin(); menu = false })
                    DropdownMenuItem({ Text(wt("staff_del"), color = Danger) }, { onDelete(); menu = false })
                }
            }
        }
    }
}
