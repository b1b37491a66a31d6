/*
 * Renders the hub control block: a row with a status tile, title text and a start or stop button,
 * then a warning when the running hub serves another branch, then an autostart switch. The class
 * keeps the caller's Compose states and reads them through delegated properties, so reads inside
 * invoke trigger recomposition when those states change. Stopping asks for confirmation through
 * confirmStopState when jobs are pending. Starting launches a coroutine block that is given
 * busyState, session and branchId.
 */
package az.noqta.desktop.staff.ui.hub

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.desktop.staff.ui.IconTile
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.launch

internal class HubScreenHubScreenClosure2x1x1(
    private val hubState: State<HubHost.State>,
    private val session: Session,
    private val branchId: Int,
    private val confirmStopState: MutableState<Int?>,
    private val busyState: MutableState<Boolean>,
    private val autostartState: MutableState<Boolean>,
) {
    /**
     * Each access goes through State.value, so this block recomposes when the hub state changes.
     */
    private val hub: HubHost.State by hubState
    /**
     * Writes go back to the caller's MutableState, which is how a stop request becomes a pending
     * confirmation.
     */
    private var confirmStop: Int? by confirmStopState
    private val busy: Boolean by busyState
    private var autostart: Boolean by autostartState

    @Composable
    operator fun ColumnScope.invoke() {
        // ── Start / stop toggle ─────────────────────────────────────────────
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(
                icon = Icons.Outlined.Router,
                tint = if (hub.running) NQ.TealDark else NQ.Gray,
                bg = if (hub.running) NQ.Teal50 else NQ.GrayLight,
            )
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(tr("desk_hub_this_pc"),
                    style = inter(14.5.sp, FontWeight.SemiBold, NQ.Black))
                Text(tr("desk_hub_this_pc_hint"),
                    style = inter(12.5.sp, color = NQ.Gray))
            }
            Spacer(Modifier.width(12.dp))
            val scope = rememberCoroutineScope()
            if (hub.running) {
                // Keyed on hubState, so the lambda stays the same across recompositions but reads
                // hub only when clicked, which keeps the pending count current. For example, 3
                // pending sets confirmStop to 3 instead of stopping, while a null status counts as
                // 0 and stops at once.
                remember<() -> Unit>(hubState) {
                    { val pending = hub.status?.pending ?: 0
                      if (pending > 0) confirmStop = pending else stop() }
                }.let { onStop ->
                    DButton(tr("desk_hub_stop"), onClick = onStop,
                        icon = Icons.Outlined.Stop, kind = BtnKind.Danger)
                }
            } else {
                // Rebuilt only when scope, session or branchId change. The button's busy flag
                // reads the same busyState that is handed to the launched block.
                remember<() -> Unit>(scope, session, branchId) {
                    { scope.launch(block = HubScreenHubScreenClosure2x1x1x1x3x1x1(busyState, session, branchId)) }
                }.let { onStart ->
                    DButton(tr("desk_hub_start"), onClick = onStart,
                        icon = Icons.Outlined.PlayArrow, kind = BtnKind.Teal, busy = busy)
                }
            }
        }

        // The warning shows only while the hub runs and its branch differs from this one. For
        // example, hub branch 7 with branchId 5 shows the warning with 7, while a null hub branch
        // shows nothing.
        hub.branchId?.takeIf { hub.running && it != branchId }?.let {
            Text(tr("hub_other_branch", it),
                style = inter(12.5.sp, color = NQ.Red))
        }

        DSwitch(
            checked = autostart,
            label = tr("desk_hub_autostart"),
            description = tr("desk_hub_autostart_hint"),
            onChange = remember { { v: Boolean ->
                autostart = v
                // Local state is set first, so the switch shows the new value before HubHost is
                // told.
                HubHost.setAutostart(v)
            } },
        )
    }
}
