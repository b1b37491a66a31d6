/*
 * Suspend function object that toggles the time clock through the repository, then runs
 * refreshTimeClock with the status and loading states.
 */
package az.noqta.desktop.staff.ui.profile

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.TimeClockStatus

import kotlinx.coroutines.CoroutineScope

/**
 * The state holders come from the caller; status and loading go to refreshTimeClock, and only busy
 * is written here.
 */
internal class ProfileScreenTimeClockCardClosure2x1x1x1x1(
    private val repo: Repository,
    private val status: MutableState<TimeClockStatus?>,
    private val loading: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.timeClockToggle()
        // Reload the clock status after toggling, then release the busy flag
        refreshTimeClock(repo, status, loading)
        busy.value = false
    }
}
