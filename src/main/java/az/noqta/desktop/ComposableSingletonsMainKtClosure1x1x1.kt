/*
 * Runs the hub auto-start as a suspend lambda and keeps that start-up work off the calling
 * dispatcher by moving it to IO.
 */
package az.noqta.desktop

import az.noqta.desktop.core.AppState
import az.noqta.desktop.staff.hub.server.HubHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Hub-u cari sessiya ile IO thread-de avto-baslat.
internal class ComposableSingletonsMainKtClosure1x1x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // withContext suspends invoke until autoStart returns, so this lambda completes only after
        // the start attempt ends.
        withContext(Dispatchers.IO) { HubHost.autoStart(AppState.session) }
    }
}
