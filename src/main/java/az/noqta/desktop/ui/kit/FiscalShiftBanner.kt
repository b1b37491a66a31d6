package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr

import kotlinx.coroutines.delay

/** Fiscal-shift reminder: clears the alerts whenever [token] changes and, while a token is present,
 *  polls them every 5 minutes after a short initial delay. */
@Composable
fun FiscalShiftPoller(token: String?) {
    // Keyed on token: a new token cancels the running loop and starts a fresh one, so alerts from
    // the previous session never outlive it.
    LaunchedEffect(token) {
        // Clearing runs before the blank check, so signing out (null or blank token) also empties
        // the banner.
        FiscalShiftAlerts.clear()
        if (token.isNullOrBlank()) return@LaunchedEffect
        // Only the first poll waits 2.5 s; later rounds are spaced by the 300_000 ms (5 min) delay
        // below.
        delay(2500)
        while (true) {
            // runCatching keeps one failed poll from ending the loop; cancellation of the effect
            // still stops it at the next delay.
            runCatching { FiscalShiftAlerts.poll() }   // failures are ignored; retried on the next round
            delay(300_000)
        }
    }
}

/** Slim banner bar (renders nothing when there are no visible alerts; close dismisses them).
 *  [onOpen] makes the bar clickable and shows the action label. */
@Composable
fun FiscalShiftBanner(onOpen: (() -> Unit)?) {
    val alerts = FiscalShiftAlerts.visible
    if (alerts.isEmpty()) return
    // Remembered so the same lambda instance is passed on every recomposition.
    val onDismiss = remember { { FiscalShiftAlerts.dismiss() } }
    FiscalShiftBannerContent(alerts, onOpen, onDismiss)
}

/** Banner visuals: amber, or red when any alert is over; warning glyph, alert text, optional action, close. */
@Composable
fun FiscalShiftBannerContent(list: List<FShiftAlert>, onOpen: (() -> Unit)?, onDismiss: () -> Unit) {
    // One overdue alert is enough to turn the whole bar red.
    val over = list.any { it.over }
    val bg = if (over) NQ.Red else Color(0xFFF59E0B)   // amber
    val ink = Color.White
    Row(
        Modifier.fillMaxWidth().background(bg)
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen).pointerHoverIcon(PointerIcon.Hand) else Modifier)
            .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.WarningAmber, null, Modifier.size(18.dp), tint = ink)
        Spacer(Modifier.width(10.dp))
        // Weight 1f lets the message take the leftover width, keeping the action label and close
        // button visible when the text is long.
        Text(FiscalShiftAlerts.text(list), Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis, maxLines = 2,
            style = inter(13.sp, FontWeight.SemiBold, ink))
        if (onOpen != null) {
            Spacer(Modifier.width(10.dp))
            Text(tr("desk_fshift_action") + " →", maxLines = 1,
                style = inter(13.sp, FontWeight.Bold, ink))
        }
        Spacer(Modifier.width(6.dp))
        DIconButton(Icons.Outlined.Close, tr("cancel"), ink, 30.dp, onDismiss)
    }
}
