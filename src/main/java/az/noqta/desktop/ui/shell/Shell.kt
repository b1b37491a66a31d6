/*
 * Builds the business window as a 240 dp side bar beside a content pane, with the chosen item id
 * kept in `current`. The side bar lists the plan's groups, plus a scan entry as its own group when
 * `Nav.scanItem` gives one. Clicking an unlocked item sets `current`, and clicking a locked one
 * only calls `PlanStore.showLocked`. A later change of `PlanStore.openPlanTick` forces `current`
 * to "plan". The pane then shows `current` in order: the loyalty screen for the scan id, then the
 * `Routes.all` entry, then an empty placeholder.
 */
package az.noqta.desktop.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Store
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.sections.Routes
import az.noqta.desktop.sections.pos.BiznesServices
import az.noqta.desktop.ui.kit.DEmpty
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.PlanLockIcon
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.loyalty.LoyaltyOnlyScreen
import kotlinx.coroutines.launch

/**
 * The business product: [Nav]'s groups in a side bar, and the section that [Routes.all] maps the
 * chosen item to, for the session's branch. A plan-locked item raises the plan prompt instead;
 * [PlanStore.openPlan] opens the plan section. [section] is the one shown first.
 */
@Composable
fun Shell(
    session: Session,
    onLogout: () -> Unit = {},
    section: String? = null,
    onChangeBranch: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val plan = PlanStore.info
    val groups = Nav.groups(session, plan)
    // The scan item is included so that it can be picked first when every group item is locked; in
    // that case `current` starts on it if it is not locked itself.
    val items = groups.flatMap { it.items } + listOfNotNull(Nav.scanItem(plan))
    // This is remembered with no keys, so a later `section` value or a plan change does not reset
    // the choice. If `section` is null and every item is locked, `current` is null and the pane
    // shows the placeholder with an empty id.
    var current by remember { mutableStateOf(section ?: items.firstOrNull { plan.needFor(it.id) == null }?.id) }
    val tick = PlanStore.openPlanTick
    // The tick is captured on the first composition, so the effect's first run, where tick equals
    // startTick, leaves `current` alone. Only a later change of the tick switches to the plan
    // section.
    val startTick = remember { tick }
    LaunchedEffect(tick) { if (tick != startTick) current = "plan" }
    BiznesServices(session.branch)

    Row(Modifier.fillMaxSize().background(NQ.bg)) {
        Column(Modifier.width(240.dp).fillMaxHeight().background(NQ.white)) {
            Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Noqta Biznes", style = inter(15.sp, FontWeight.Bold, NQ.black))
                    // When the branch name is blank, the line falls back to the session's display
                    // name.
                    Text(session.branchName.ifBlank { session.displayName }, style = inter(12.sp, color = NQ.gray), maxLines = 1)
                }
                // Only owners get the branch-change button.
                if (session.isOwner) DIconButton(Icons.Outlined.Store, onClick = onChangeBranch)
                // The caller's `onLogout` runs first and synchronously, and `AppState.logout` is
                // then launched in this composition's coroutine scope.
                DIconButton(Icons.Outlined.Logout, onClick = {
                    onLogout()
                    scope.launch { AppState.logout() }
                })
            }
            // Scrolling applies to the list only, so the header row with the logout button stays
            // in view.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                (groups + listOfNotNull(Nav.scanItem(plan)?.let { NavGroup(it.id, it.label, it.icon, listOf(it)) })).forEach { g ->
                    Text(g.label.uppercase(), style = inter(11.sp, FontWeight.Bold, NQ.faint),
                        modifier = Modifier.padding(start = 10.dp, top = 14.dp, bottom = 4.dp))
                    // An item is locked when `needFor` gives a non-null need. Clicking it calls
                    // `PlanStore.showLocked` with that need and the label, and `current` keeps its
                    // value.
                    g.items.forEach { item ->
                        val need = plan.needFor(item.id)
                        // A locked item is never selected by a click here, but it can still show
                        // as selected if `section` named it.
                        val on = item.id == current
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .background(if (on) NQ.Teal50 else NQ.white)
                                .clickable { if (need != null) PlanStore.showLocked(need, item.label) else current = item.id }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(item.icon, null, Modifier.size(18.dp), tint = if (on) NQ.TealDark else NQ.gray)
                            Text(item.label, style = inter(13.sp, if (on) FontWeight.SemiBold else FontWeight.Normal,
                                if (on) NQ.TealDark else NQ.text2), modifier = Modifier.weight(1f))
                            if (need != null) PlanLockIcon()
                        }
                    }
                }
                Spacer(Modifier.padding(8.dp))
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            val id = current
            val route = id?.let { Routes.all[it] }
            when {
                // The scan id is checked before `Routes.all`, so it takes this screen even if a
                // route shares its id.
                id == Nav.SCAN_ID -> LoyaltyOnlyScreen(session, onChangeBranch, embedded = true)
                // `key(id)` discards the section's remembered state whenever the id changes, so
                // returning to a section starts it afresh. A session with no branch passes 0 as
                // the branch.
                route != null -> key(id) { route(Ctx(session, session.branch ?: 0, session.branchName)) }
                else -> DEmpty(Icons.Outlined.Store, tr("desk_section_unavailable"), id.orEmpty())
            }
        }
    }
}
