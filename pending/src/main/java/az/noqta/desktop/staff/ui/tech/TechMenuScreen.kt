package az.noqta.desktop.staff.ui.tech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.staff.ui.fiscal.FiscalScreen
import az.noqta.desktop.staff.ui.hub.HubScreen
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.inter

/** "Texniki" — the technical panel, gated behind a PIN unless the session is an
 *  owner or a manager with full access. */
@Composable
fun TechMenuScreen(session: Session, branchId: Int) {
    val trusted = session.isOwner() || (session.isManager() && session.managerFullAccess)
    // Computed once per composition through remember, so a role change after this screen appears
    // does not relock or unlock it.
    var unlocked by remember { mutableStateOf(trusted || TechUnlock.isOpen()) }
    // The 'qa.techsub' system property opens a sub-screen directly
    // (fiscal | printers | hubconnect | hub | devices).
    var sub by remember { mutableStateOf<String?>(System.getProperty("qa.techsub")) }
    // The gate comes before the sub-screen switch, so a 'qa.techsub' value cannot bypass the PIN.
    if (!unlocked) {
        // Opening TechUnlock as well as the local flag lets later visits pass the isOpen() check
        // and skip the PIN.
        PinGate(branchId) { TechUnlock.open(); unlocked = true }
        return
    }
    // Each sub-screen's back action clears sub to redraw this menu; null or an unrecognised value
    // falls through to the menu.
    when (sub) {
        "fiscal" -> { FiscalScreen(branchId) { sub = null }; return }
        "printers" -> { PrintersScreen(branchId) { sub = null }; return }
        "hubconnect" -> { HubConnectScreen(branchId) { sub = null }; return }
        "hub" -> { HubScreen(session, branchId) { sub = null }; return }
        "devices" -> { DeviceSettingsScreen(branchId, { sub = null }); return }
    }
    Column(Modifier.fillMaxSize().background(NQ.bg), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        StaffTopBar(tr("tech_title"))
        DScroll(Modifier.widthIn(max = 760.dp)) {
            // Menu rows that open the sub-screens above.
            DCard(padding = 6.dp) { IntegrationsMenuSection(session) { sub = it } }
            Text(tr("tech_integrations"), style = inter(15.sp, FontWeight.SemiBold, NQ.black))
            DCard(padding = 6.dp) { TechPanelCard() }
        }
    }
}
