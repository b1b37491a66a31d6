/*
 * Collects the branch's event stream, passing rtTokenUrl as the URL supplier, and nudges the sync
 * loop through the wake channel.
 */
package az.noqta.desktop.staff.hub.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class HubSyncStartClosure1x1(
    private val events: (Int, suspend (Int) -> String?) -> Flow<String>,
    private val sync: HubSync,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // trySend never suspends, so a wake it cannot deliver is dropped.
        events(sync.branchId, sync::rtTokenUrl).collect { ev ->
            if (ev != "down") sync.wake.trySend(Unit)   // any event but "down" wakes the sync loop
        }
    }
}
