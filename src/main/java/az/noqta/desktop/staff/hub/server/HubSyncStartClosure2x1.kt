package az.noqta.desktop.staff.hub.server

import kotlinx.coroutines.CoroutineScope

// Suspends until the sync loop is woken.
internal class HubSyncStartClosure2x1(
    private val sync: HubSync,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Consumes exactly one wake signal per call, so repeated wakes are seen one at a time.
        sync.wake.receive()
    }
}
