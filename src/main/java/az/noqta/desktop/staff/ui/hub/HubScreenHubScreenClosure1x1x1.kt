/*
 * Turns the hub state into a count: zero while the hub reports running, otherwise HubHost's
 * pending count.
 */
package az.noqta.desktop.staff.ui.hub

import androidx.compose.runtime.State
import az.noqta.desktop.staff.hub.server.HubHost
import kotlinx.coroutines.CoroutineScope

/** Pending queue size; 0 while the hub is running. */
internal class HubScreenHubScreenClosure1x1x1(
    private val hubDelegate: State<HubHost.State>,
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        // Reads the state once, so the check uses a single snapshot.
        val st = hubDelegate.value
        return if (st.running) 0 else HubHost.pendingCount()
    }
}
