/*
 * Suspend function object that ignores its scope and calls TerminalStore.clear, then
 * AppState.logout, strictly in that order.
 */
package az.noqta.desktop.staff.ui.profile

import az.noqta.desktop.core.AppState
import az.noqta.desktop.staff.data.TerminalStore

import kotlinx.coroutines.CoroutineScope

internal class ProfileScreenProfileScreenClosure1x1x2x2x1x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TerminalStore.clear()
        AppState.logout()
    }
}
