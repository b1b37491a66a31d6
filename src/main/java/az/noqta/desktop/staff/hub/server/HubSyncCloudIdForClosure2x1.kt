package az.noqta.desktop.staff.hub.server

import kotlinx.coroutines.CoroutineScope

// Runs a single sync pass for the given hub.
internal class HubSyncCloudIdForClosure2x1(
    private val sync: HubSync,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * The Boolean is whatever runOnce reports; the scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean = sync.runOnce()
}
