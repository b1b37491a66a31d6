package az.noqta.desktop.staff.ui.tech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.hub.HubLocator
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.inter

@Composable
fun HubConnectScreen(branchId: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()

    // The status line and its description follow only this reachability flag, not whether the
    // local hub is running.
    val viaHub by HubLocator.reachable.collectAsState()
    val ownHub by HubHost.state.collectAsState()

    var saved by remember { mutableStateOf(HubLocator.manualAddress()) }
    // The stored address always ends in ":8765", so the suffix is stripped to show only the host
    // part in the field. A stored address with any other port is shown unchanged.
    var text by remember { mutableStateOf(saved?.removeSuffix(":8765") ?: "") }
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Yalnız rəqəm, nöqtə və iki-nöqtə; ən çox 21 simvol.
    fun onChange(v: String) {
        // The filter drops letters, so only numeric addresses can be typed. Any edit also clears
        // the last result notice.
        text = v.filter { it.isDigit() || it == '.' || it == ':' }.take(21)
        message = null
    }

    // Yazılan ünvanı portla birlikdə saxlayır.
    fun checkAndSave() {
        scope.launch {
            // The button is already disabled when the field is blank. This guard still reports an
            // error and leaves busy unset.
            if (text.isBlank()) { message = tr("hub_connect_err_empty_ip") to false; return@launch }
            busy = true
            val address = text.trim() + ":8765"
            HubLocator.setManualAddress(address)
            saved = address
            // Clearing the field after saving also disables the button until a new address is
            // typed.
            text = ""
            message = tr("hub_connect_ok") to true
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("hub_connect_title"), onBack = onBack)
        DScroll(Modifier.widthIn(max = 640.dp)) {
            DCard {
                Text(tr("hub_server_title"), style = inter(16.sp, FontWeight.Bold, NQ.text2))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("hub_server_status"), Modifier.weight(1f), style = inter(11.sp, FontWeight.SemiBold, NQ.gray))
                    Text(if (viaHub) tr("hub_status_on") else tr("hub_status_off"), style = inter(11.sp, FontWeight.SemiBold, NQ.text2))
                }
                Text(if (viaHub) tr("hub_server_on_desc") else tr("hub_server_off_desc"),
                    style = inter(13.5.sp, color = NQ.text2))
            }
            Text(tr("hub_connect_intro"), style = inter(13.5.sp, color = NQ.text2))
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DField(
                    label = tr("hub_connect_address"),
                    value = text,
                    onValueChange = ::onChange,
                    placeholder = "192.168.1.20",
                    modifier = Modifier.weight(1f),
                )
                DButton(
                    tr("hub_connect_check"), Icons.Outlined.NetworkCheck, BtnKind.Teal,
                    enabled = text.isNotBlank(), busy = busy,
                    onClick = { checkAndSave() },
                )
            }
            // This warning shows only when this machine runs a hub for the same branch.
            if (ownHub.running && ownHub.branchId == branchId) {
                DNotice(tr("hub_connect_self"), false)
            }
            // The second value is true on success, so it is negated for DNotice.
            message?.let { (msg, ok) -> DNotice(msg, !ok) }
            saved?.let { addr ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(tr("hub_connect_saved", addr), Modifier.weight(1f), style = inter(13.sp, color = NQ.gray))
                    // This removes the stored address and resets the field and the notice
                    // together.
                    DButton(tr("hub_connect_clear"), kind = BtnKind.Ghost, onClick = {
                        HubLocator.setManualAddress(null); saved = null; text = ""; message = null
                    })
                }
            }
        }
    }
}
