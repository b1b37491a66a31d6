/*
 * Posts a tray notification for WaiterCalls.lastNew, but only when that value is non-null and
 * notifyTick is non-zero.
 */
package az.noqta.desktop

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.WaiterCalls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Yeni ofisiant çağırışını tray bildirişi kimi göstərir. */
internal class ComposableSingletonsMainKtClosure1x5x1(
    private val tray: TrayState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // yalniz YENI cagiri bildir
        val c = WaiterCalls.lastNew ?: return
        if (WaiterCalls.notifyTick == 0) return
        // Waits 400 ms before sending. If the coroutine is cancelled during the delay, no
        // notification is sent.
        delay(400)
        tray.sendNotification(
            Notification(tr("desk_wcall_title"), c.notifyText, Notification.Type.Info),
        )
    }
}
