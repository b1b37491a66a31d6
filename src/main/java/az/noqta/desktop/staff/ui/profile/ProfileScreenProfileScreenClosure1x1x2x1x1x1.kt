/*
 * Suspend function object that ignores its coroutine scope and calls TerminalStore.lock when
 * invoked.
 */
package az.noqta.desktop.staff.ui.profile

import az.noqta.desktop.staff.data.TerminalStore

import kotlinx.coroutines.CoroutineScope

internal class ProfileScreenProfileScreenClosure1x1x2x1x1x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TerminalStore.lock()
    }
}
