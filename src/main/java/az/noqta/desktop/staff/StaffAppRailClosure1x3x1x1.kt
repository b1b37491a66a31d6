package az.noqta.desktop.staff

import az.noqta.desktop.staff.data.TerminalStore

import kotlinx.coroutines.CoroutineScope

// Locks the terminal from a coroutine launched by the rail.
internal class StaffAppRailClosure1x3x1x1 : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter goes unused; the lock call needs nothing from the launching coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        TerminalStore.lock()
    }
}
