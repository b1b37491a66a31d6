/*
 * Builds the staff desktop shell. It either shows the PIN screen or a tabbed home, and it decides
 * which tabs a session may see from its role and flags. Open tabs are ordered ahead of plan-gated
 * ones, and the chosen tab's screen is drawn beside a left rail. Gating comes from PlanStore.info
 * through staffTabNeed, and a non-null result means locked everywhere: the rail uses it for the
 * lock badge and click handling, and StaffHome uses it for fallback selection and the cash banner
 * link. StaffHome also starts branch services per branch and shows an offline strip from network
 * and hub state.
 */
package az.noqta.desktop.staff

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.AppAudience
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.PlanInfo
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.sections.stats.OverviewScreen
import az.noqta.desktop.staff.data.NetworkMonitor
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.canUseHall
import az.noqta.desktop.staff.fiscal.FiscalCoordinator
import az.noqta.desktop.staff.hub.HubLocator
import az.noqta.desktop.staff.ui.assistant.AssistantScreen
import az.noqta.desktop.staff.ui.cash.CashShiftScreen
import az.noqta.desktop.staff.ui.courier.CourierScreen
import az.noqta.desktop.staff.ui.display.CustomerDisplay
import az.noqta.desktop.staff.ui.display.CustomerDisplayWindow
import az.noqta.desktop.staff.ui.hall.HallScreen
import az.noqta.desktop.staff.ui.kitchen.KitchenScreen
import az.noqta.desktop.staff.ui.pin.PinScreen
import az.noqta.desktop.staff.ui.profile.ProfileScreen
import az.noqta.desktop.staff.ui.tech.TechMenuScreen
import az.noqta.desktop.terminal.TerminalDevice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.FiscalShiftBanner
import az.noqta.desktop.ui.kit.FiscalShiftPoller
import az.noqta.desktop.ui.kit.PlanLockIcon
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchVScroll
import az.noqta.desktop.ui.loyalty.LoyaltyOnlyScreen

import kotlinx.coroutines.launch

/**
 * Staff shell entry: a branch PIN terminal shows only the [PinScreen];
 * everyone else goes straight to [StaffHome]. The hosts name the branch switch [onChangeBranch];
 * signing out is done by the profile tab itself, so [onLogout] is only taken from the hosts.
 */
@Composable
fun StaffApp(
    session: Session,
    onChangeBranch: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onLogout: () -> Unit = {},
    onSwitchBranch: () -> Unit = onChangeBranch,
) {
    // Only a session whose role is "branch" and that is also flagged as a PIN terminal is diverted
    // here. Every other session, including other branch sessions, reaches StaffHome with the
    // branch switch callback.
    if (session.role == "branch" && session.pinTerminal) {
        PinScreen(session)
    } else {
        StaffHome(session, onSwitchBranch)
    }
}

/** Tabs available to this session; shops have no kitchen tab. */
fun staffTabsFor(s: Session): List<StaffTab> {
    // The shop filter runs after the role-based list is built, so it overrides every role branch.
    // For example, a shop owner loses KITCHEN but keeps HALL, CASH, TECH, ASSISTANT and PROFILE.
    val all = staffTabsAll(s)
    if (s.isShop()) return all.filter { it != StaffTab.KITCHEN }
    return all
}

/**
 * The insertion order here is the rail order before staffRailTabs moves gated tabs down. A session
 * that is neither owner nor employee falls to the last branch and gets the default four tabs.
 */
private fun staffTabsAll(s: Session): List<StaffTab> {
    val tabs = mutableListOf<StaffTab>()
    if (s.isOwner()) {
        tabs.add(StaffTab.HALL)
        // SUMMARY needs both the session and the running build to be terminals; either one alone
        // adds nothing.
        if (s.isTerminal() && AppAudience.isTerminal()) tabs.add(StaffTab.SUMMARY)
        // Loyalty tab only for loyalty-only plans on a terminal.
        if (s.isTerminal() && AppAudience.isTerminal() && PlanStore.info.loyaltyOnly) tabs.add(StaffTab.LOYALTY)
        tabs.add(StaffTab.KITCHEN)
        tabs.add(StaffTab.CASH)
        tabs.add(StaffTab.TECH)
        tabs.add(StaffTab.ASSISTANT)
    } else if (s.isEmployee) {
        // A manager without full access gets no body tabs, so the rail shows only PROFILE.
        if (s.isManager) {
            if (s.managerFullAccess) {
                tabs.add(StaffTab.HALL)
                tabs.add(StaffTab.CASH)
                tabs.add(StaffTab.TECH)
            }
        } else {
            if (s.canCourier) tabs.add(StaffTab.DELIVERIES)
            if (s.canHall) tabs.add(StaffTab.HALL)
            // Kitchen is offered only to cooks or baristas who lack hall rights. A staff member
            // with both canHall and canCook gets HALL but no KITCHEN.
            if (!s.canHall && (s.canCook || s.canBarista)) tabs.add(StaffTab.KITCHEN)
            // canUseHall is the imported extension, separate from the canHall flag, and it alone
            // decides the cash tab here.
            if (s.canUseHall) tabs.add(StaffTab.CASH)
            tabs.add(StaffTab.TECH)
        }
    } else {
        tabs.add(StaffTab.HALL)
        tabs.add(StaffTab.KITCHEN)
        tabs.add(StaffTab.CASH)
        tabs.add(StaffTab.TECH)
    }
    // Every session gets the profile tab, always last.
    tabs.add(StaffTab.PROFILE)
    return tabs
}

/** Server-gated tab → its section/page key (null = no gating). */
fun staffTabNeed(tab: StaffTab, plan: PlanInfo): String? {
    // An inactive plan gates nothing, so every tab opens. For an active plan, a key missing from
    // the looked-up map also yields null and leaves that tab open.
    if (!plan.active) return null
    return when (tab) {
        StaffTab.HALL -> plan.pages["hall"]
        StaffTab.KITCHEN -> plan.pages["kitchen"]
        StaffTab.SUMMARY -> plan.sections["overview"]
        StaffTab.CASH -> plan.tabs["cashshift"]
        StaffTab.DELIVERIES -> plan.tabs["delivery"]
        StaffTab.ASSISTANT -> plan.sections["assistant"]
        // These tabs are never gated, whatever the plan says.
        StaffTab.TECH, StaffTab.PROFILE, StaffTab.LOYALTY -> null
    }
}

/** Rail order: open tabs before locked ones; Profile always last. */
fun staffRailTabs(tabs: List<StaffTab>, plan: PlanInfo): List<StaffTab> {
    // Profile is taken out before reordering and appended afterwards, so plan ordering can never
    // move it. The predicate passed to openFirst is true exactly for gated tabs.
    val body = tabs.filter { it != StaffTab.PROFILE }
    val reordered = PlanInfo.openFirst(body) { staffTabNeed(it, plan) != null }
    return reordered + tabs.filter { it == StaffTab.PROFILE }
}

/**
 * StaffHome owns the selected tab, the offline strip, per-branch startup of staff services and the
 * customer display, and the section area. The rail only reports clicks back to it.
 */
@Composable
fun StaffHome(session: Session, onSwitchBranch: () -> Unit) {
    val plan = PlanStore.info
    // The list is rebuilt only when the session or the PlanInfo instance read from PlanStore.info
    // changes.
    val tabs = remember(session, plan) {
        staffRailTabs(staffTabsFor(session), plan)
    }
    // QA can preselect a tab through the `qa.tab` system property.
    var selected by remember(session) {
        // The property is matched case-insensitively against enum names. If it is absent or
        // matches no visible tab, the first tab is used. first() cannot fail because PROFILE is
        // always in the list.
        val q = System.getProperty("qa.tab")
        mutableStateOf(if (q != null) tabs.firstOrNull { it.name.equals(q, ignoreCase = true) } ?: tabs.first() else tabs.first())
    }
    // Selected tab gone or locked → fall back to a permitted tab.
    LaunchedEffect(tabs) { if (selected !in tabs || staffTabNeed(selected, plan) != null) selected = tabs.firstOrNull { staffTabNeed(it, plan) == null } ?: tabs.last() }
    // branch may be null. In that case SUMMARY, CASH and TECH render nothing, while HALL, KITCHEN
    // and DELIVERIES receive the null branch as is.
    val branch = session.branch
    // Offline strip: red when offline, amber when the branch hub is still reachable.
    val online by NetworkMonitor.isOnline().collectAsState()
    // Both values are observed as Compose state, so the strip's colour and text recompose as
    // connectivity changes.
    val viaHub by HubLocator.reachable.collectAsState()
    // Bring up the staff services and the customer display once per branch.
    LaunchedEffect(branch) {
        // The effect is keyed on branch, so switching branch cancels the previous run and repeats
        // the venue setup, service start and profile fetch.
        CustomerDisplay.setVenue(session.branchName)
        if (AppAudience.isTerminal()) TerminalDevice.conf?.let { CustomerDisplay.setLogo(it.logo); CustomerDisplay.setPhoto(it.background) }
        StaffServices.start(branch)
        StaffNet.repository.me()
    }
    // The customer display's own window, on a second screen once the device settings turn it on.
    CustomerDisplayWindow()
    // Forward fiscal events for the lifetime of the screen.
    LaunchedEffect(Unit) { FiscalCoordinator.events.collect(StaffAppStaffHomeClosure3x1x1) }
    // Configure fiscal automation once per branch.
    DisposableEffect(branch) { FiscalCoordinator.configureAuto(branch); StaffAppStaffHomeLambdaLambdaInlinedOnDisposeClosure21x20x1() }
    Row(Modifier.fillMaxSize().background(NQ.bg)) {
        // Clicking a locked tab shows the plan lock prompt with its key and translated label, and
        // the selection stays unchanged. Clicking an open tab selects it.
        Rail(session, tabs, selected, plan) { t -> val need = staffTabNeed(t, plan); if (need != null) PlanStore.showLocked(need, tr(t.key)) else selected = t }
        VerticalDivider(color = NQ.border)
        // Column so the offline strip spans the body above the section.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            FiscalShiftPoller(session.token)
            // The banner gets a jump-to-cash action only when the cash tab is present and ungated.
            // Otherwise it receives null.
            val openCash: (() -> Unit)? =
                if (StaffTab.CASH in tabs && staffTabNeed(StaffTab.CASH, plan) == null) ({ selected = StaffTab.CASH }) else null
            FiscalShiftBanner(openCash)
            // The strip is shown only while offline. viaHub then picks amber with the hub text, or
            // the default colour with the plain offline text.
            if (!online) {
                Box(
                    Modifier.fillMaxWidth().background(if (viaHub) SCx.amber else NQ.red).padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        tr(if (viaHub) "offline_banner_hub" else "offline_banner"),
                        style = inter(12.5.sp, FontWeight.SemiBold, NQ.onAccent),
                    )
                }
            }
            // The weight makes the section take all height left under the banners and the strip.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Restart the section when the tab, branch or language changes.
                key(selected, branch, I18n.lang) {
                    when (selected) {
                        StaffTab.HALL -> HallScreen(session, branch)
                        StaffTab.KITCHEN -> KitchenScreen(branch)
                        StaffTab.SUMMARY -> branch?.let { OverviewScreen(Ctx(session, it, session.branchName), true) }
                        StaffTab.CASH -> branch?.let { CashShiftScreen(it) }
                        StaffTab.DELIVERIES -> CourierScreen(branch)
                        StaffTab.ASSISTANT -> AssistantScreen()
                        StaffTab.TECH -> branch?.let { TechMenuScreen(session, it) }
                        StaffTab.PROFILE -> ProfileScreen(session, onSwitchBranch)
                        StaffTab.LOYALTY -> LoyaltyOnlyScreen(session, onSwitchBranch, embedded = true)
                    }
                }
            }
        }
    }
}

@Composable
private fun Rail(session: Session, tabs: List<StaffTab>, selected: StaffTab, plan: PlanInfo, onSelect: (StaffTab) -> Unit) {
    // This scope is tied to the rail's composition; the lock actions launched from clicks run in
    // it.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.width(96.dp).fillMaxHeight().background(NQ.white).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource("icon-staff.png"), null, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)))
        Spacer(Modifier.height(14.dp))
        Column(Modifier.weight(1f).touchVScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // In shop sessions the hall tab is relabelled as sales and shows a shopping bag icon.
            // A locked flag only dims the item and adds a badge; the click still goes through
            // onSelect, which shows the lock prompt.
            tabs.forEach { t -> val label = if (t == StaffTab.HALL && session.isShop()) tr("desk_shop_tab_sales") else tr(t.key); val ic = if (t == StaffTab.HALL && session.isShop()) Icons.Outlined.ShoppingBag else t.icon; RailItem(label, ic, t == selected, locked = staffTabNeed(t, plan) != null) { onSelect(t) } }
        }
        // Session name; when blank, the owner label on a terminal or the branch name.
        val who = session.name.ifBlank { if (session.isTerminal() && session.isOwner()) tr("profile_owner") else session.branchName }
        Text(who, style = inter(11.5.sp, FontWeight.SemiBold, NQ.text2), overflow = TextOverflow.Ellipsis, maxLines = 2, textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 6.dp))
        // PIN lock entry on terminals.
        if (session.isTerminal()) {
            Spacer(Modifier.height(6.dp))
            if (AppAudience.isTerminal()) {
                TerminalLockItem { scope.launch(block = StaffAppRailClosure1x3x1x1()) }
            } else {
                RailItem(tr("pin_lock"), Icons.Outlined.Lock, false) { scope.launch(block = StaffAppRailClosure1x4x1x1()) }
            }
        }
    }
}

/** Filled lock pill for terminal builds; long labels get a smaller font. */
@Composable
private fun TerminalLockItem(onClick: () -> Unit) {
    // The label is fetched once and used both as the icon description and as the text.
    val l = tr("pin_lock")
    Column(
        Modifier
            .width(88.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(NQ.tealDark)
            .clickable(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 2.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Lock, l, Modifier.size(24.dp), tint = NQ.onAccent)
        Spacer(Modifier.height(4.dp))
        // The font shrinks for labels over 10 characters: an 11-character label gets 10sp, a
        // 10-character one 11.5sp. The text stays on one line and is clipped rather than
        // ellipsized.
        Text(l, style = inter(if (l.length > 10) 10.sp else 11.5.sp, FontWeight.SemiBold, NQ.onAccent), overflow = TextOverflow.Clip, softWrap = false, maxLines = 1)
    }
}

@Composable
private fun RailItem(label: String, icon: ImageVector, active: Boolean, locked: Boolean = false, onClick: () -> Unit) {
    // One interaction source feeds both hoverable and clickable, so hover state and clicks share
    // it. With indication null there is no ripple, and the background alone shows state.
    val interaction = remember { MutableInteractionSource() }
    val hover by interaction.collectIsHoveredAsState()
    Column(
        Modifier
            .width(84.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (active) NQ.teal50 else if (hover) NQ.grayLight else Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // Tint priority puts active ahead of locked. The fallback in StaffHome normally keeps
            // a locked tab from being selected, so the faint tint marks unselected locked tabs.
            Icon(icon, label, Modifier.size(24.dp), tint = if (active) NQ.tealDark else if (locked) NQ.faint else NQ.gray)
            // Small lock badge on the icon's top-right corner for plan-locked tabs.
            if (locked) Box(Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-4).dp).clip(RoundedCornerShape(6.dp)).background(NQ.white).padding(1.dp), contentAlignment = Alignment.TopStart) { PlanLockIcon(12.dp) }
        }
        Spacer(Modifier.height(4.dp))
        // Label weight and colour follow the same active-then-locked priority as the icon tint,
        // with up to two lines before ellipsis.
        Text(label, style = inter(11.5.sp, if (active) FontWeight.SemiBold else FontWeight.Medium, if (active) NQ.tealDark else if (locked) NQ.faint else NQ.gray), maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
    }
}
