/*
 * Ends a PIN session by clearing TerminalStore first, then calling AppState.logout.
 */
package az.noqta.desktop.staff.ui.pin

import az.noqta.desktop.core.AppState
import az.noqta.desktop.staff.data.TerminalStore

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.pinLogout() {
    TerminalStore.clear()
    AppState.logout()
}
