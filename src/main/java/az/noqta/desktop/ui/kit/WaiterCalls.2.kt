package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.tr

/** Runs the [WaiterCalls] loop for the active branch while the session is
 *  allowed to receive waiter calls and the plan is not loyalty-only;
 *  otherwise clears all pending calls. */
@Composable
fun WaiterCallPoller() {
    val session = AppState.session
    val branch = session?.branch
    val wanted = WaiterCalls.wanted(session) && !PlanStore.info.loyaltyOnly
    // Keying on the token as well as the branch restarts the loop after a re-login on the same
    // branch. Any change to these keys cancels the running loop before the new effect starts.
    LaunchedEffect(session?.token, branch, wanted) {
        // When calls aren't wanted or there is no branch, pending calls are cleared so stale
        // banners don't outlive the session or plan change.
        if (wanted && branch != null) WaiterCalls.run(branch) else WaiterCalls.dismissAll()
    }
}

/** The stack of waiter-call banners — at most the 4 newest are shown.
 *  "Dismiss all" appears once there is more than one call. */
@Composable
fun WaiterCallBanners(modifier: Modifier = Modifier) {
    val calls = WaiterCalls.calls
    if (calls.isEmpty()) return
    Column(modifier.widthIn(max = 520.dp).padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // takeLast keeps the newest four, assuming calls are stored oldest first. Older calls stay
        // pending and are still counted on the dismiss-all button.
        calls.takeLast(4).forEach { c ->
            val time = if (c.created.length >= 16) " \u00b7 " + c.created.substring(11, 16) else ""
            Row(
                Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (c.isBill) NQ.Teal50 else NQ.White)
                    .border(1.dp, if (c.isBill) NQ.TealDark else NQ.Orange, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    if (c.isBill) Icons.AutoMirrored.Outlined.ReceiptLong else Icons.Outlined.NotificationsActive,
                    null, Modifier.size(24.dp),
                    if (c.isBill) NQ.TealDark else NQ.Orange
                )
                // The weight lets the text take the leftover width, keeping the dismiss button at
                // its natural size on the right.
                Column(Modifier.weight(1f)) {
                    Text(c.text, style = inter(15.sp, FontWeight.Bold, NQ.Black))
                    Text(tr("desk_wcall_title") + time, style = inter(12.sp, color = NQ.Gray))
                }
                DButton(tr("desk_wcall_dismiss"), kind = BtnKind.Primary, onClick = { WaiterCalls.dismiss(c) })
            }
        }
        // With one call its own dismiss button is enough, so the extra row would be redundant.
        if (calls.size > 1) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            DButton(tr("desk_wcall_dismiss_all") + " \u00b7 " + calls.size, kind = BtnKind.Secondary, onClick = { WaiterCalls.dismissAll() })
        }
    }
}
