/*
 * Wraps HubHost.lanAddresses as a suspend lambda that ignores its CoroutineScope and returns that
 * list unchanged.
 */
package az.noqta.desktop.staff.ui.hub

import az.noqta.desktop.staff.hub.server.HubHost
import kotlinx.coroutines.CoroutineScope

internal class HubScreenHubScreenClosure1x1x2 : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> =
        HubHost.lanAddresses()
}
