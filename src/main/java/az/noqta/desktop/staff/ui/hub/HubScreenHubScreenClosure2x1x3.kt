/*
 * Renders the status block for a running hub as column content. It always shows the running
 * header. Then it shows either one line per address with port 8765 and a hint below, or a red
 * notice when there are none. It then shows the internet state, pending count, last sync time and
 * any error from the sync status, or a starting message when that status is null.
 */
package az.noqta.desktop.staff.ui.hub

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.hub.server.HubSync
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class HubScreenHubScreenClosure2x1x3(
    private val st: HubSync.Status?,
    private val addresses: MutableState<List<String>>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(
            tr("hub_status_running"),
            style = inter(14.5.sp, FontWeight.SemiBold, NQ.TealDark),
        )
        // Reading addresses.value during composition makes this block recompose when the list
        // changes; an empty list shows only the red notice and no hint.
        if (addresses.value.isEmpty()) {
            Text(
                tr("desk_hub_no_lan"),
                style = inter(13.5.sp, color = NQ.Red),
            )
        } else {
            addresses.value.forEach { ip ->
                Text(
                    tr("desk_hub_addresses", "$ip:8765"),
                    style = inter(15.sp, FontWeight.SemiBold, NQ.Black),
                )
            }
            Text(
                tr("desk_hub_addresses_hint"),
                style = inter(12.5.sp, color = NQ.Gray),
            )
        }
        // With no status, none of the sync details below appear, only the starting text.
        if (st != null) {
            Text(
                tr(if (st.online) "hub_status_internet_ok" else "hub_status_internet_off"),
                style = inter(13.5.sp, color = if (st.online) NQ.Green else NQ.Red),
            )
            Text(
                tr("hub_status_pending", st.pending),
                style = inter(13.5.sp, color = NQ.Black),
            )
            val lastSync =
                if (st.lastSyncAt > 0L) {
                    tr("hub_status_last_sync", SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(st.lastSyncAt)))
                } else {
                    tr("hub_status_never")
                }
            Text(
                lastSync,
                style = inter(13.sp, color = NQ.Gray),
            )
            // Null, empty or whitespace-only errors show nothing.
            st.lastError?.takeIf { it.isNotBlank() }?.let { msg ->
                Text(
                    tr("hub_status_error", msg),
                    style = inter(12.5.sp, color = NQ.Red),
                )
            }
        } else {
            Text(
                tr("hub_notification_starting"),
                style = inter(13.sp, color = NQ.Gray),
            )
        }
    }
}
