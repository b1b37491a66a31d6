package az.noqta.desktop.staff.ui.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "This PC is the hub": turn it on or off, autostart, the LAN addresses tablets use, the queue. */
@Composable
fun HubScreen(session: Session, branchId: Int, onBack: () -> Unit) {
    val hubState = HubHost.state.collectAsState()
    val hub by hubState
    val confirmStop = remember { mutableStateOf<Int?>(null) }
    val busy = remember { mutableStateOf(false) }
    val autostart = remember { mutableStateOf(HubHost.autostart) }
    val addresses = remember { mutableStateOf<List<String>>(emptyList()) }
    val queued = remember { mutableStateOf(0) }
    LaunchedEffect(hub.running) {
        withContext(Dispatchers.IO) {
            addresses.value = HubScreenHubScreenClosure1x1x2()(this)
            queued.value = HubScreenHubScreenClosure1x1x1(hubState)(this)
        }
    }
    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("hub_title"), onBack = onBack)
        DScroll(Modifier.widthIn(max = 760.dp)) {
            DCard { with(HubScreenHubScreenClosure2x1x1(hubState, session, branchId, confirmStop, busy, autostart)) { invoke() } }
            hub.error?.let { DNotice(tr(it, hub.errorArg)) }
            if (hub.running) DCard { HubScreenHubScreenClosure2x1x3(hub.status, addresses).invoke(this) }
            else if (queued.value > 0) DNotice(tr("hub_status_pending", queued.value), false)
            DCard { HubFirewallHintLambda.invoke(this) }
        }
    }
    confirmStop.value?.let { n ->
        SDialog(tr("desk_hub_stop"), { confirmStop.value = null }, confirm = tr("desk_hub_stop"), danger = true,
            onConfirm = { confirmStop.value = null; stop() }) {
            Text(tr("hub_status_pending", n), style = inter(13.5.sp, color = NQ.text2))
        }
    }
}

/** Turns the hub off; its queue stays for the next start. */
internal fun stop() = HubHost.stop()

internal suspend fun startHub(busy: MutableState<Boolean>, session: Session, branchId: Int) {
    busy.value = true
    withContext(Dispatchers.IO) { HubHost.start(session, branchId) }
    busy.value = false
}
