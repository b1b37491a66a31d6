/*
 * Builds the staff profile screen: a scrollable column capped at 720dp wide, holding a profile
 * card, a time-clock card for employees only, a language and theme card, and a bottom row with
 * either a PIN-lock or a sign-out button. TimeClockCard keeps three remembered states (status,
 * loading, busy). It loads the status once when it first appears, and its button sets busy before
 * launching a coroutine that receives those same MutableState holders. refreshTimeClock does the
 * same reload against holders passed in from outside a composable.
 */
package az.noqta.desktop.staff.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.remote.TimeClockStatus
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(session: Session, onSwitchBranch: () -> Unit) {
    // The scope is tied to this composition, so coroutines launched from the buttons are cancelled
    // when ProfileScreen leaves the screen.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("tab_profile"))
        DScroll(Modifier.widthIn(max = 720.dp)) {
            // The returned function is invoked with the DCard content's receiver as its argument.
            DCard { ProfileScreenProfileScreenClosure1x1x1(session, onSwitchBranch)(this) }
            // Time clock — employees only.
            if (session.isEmployee) TimeClockCard()
            DCard { ProfileLanguageAndTheme() }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The session decides which button shows. A terminal session gets the lock button,
                // and every other session gets sign-out.
                if (session.isTerminal) {
                    DButton(text = tr("pin_lock"), icon = Icons.Outlined.Lock, kind = BtnKind.Teal,
                        onClick = { scope.launch(block = ProfileScreenProfileScreenClosure1x1x2x1x1x1()) })
                } else {
                    DButton(text = tr("profile_sign_out"), icon = Icons.AutoMirrored.Outlined.Logout, kind = BtnKind.Danger,
                        onClick = { if (HubHost.allowSignOut()) scope.launch(block = ProfileScreenProfileScreenClosure1x1x2x2x1x1()) })
                }
                // The weighted spacer takes the free width, so the text after it sits at the row's
                // right end.
                Spacer(Modifier.weight(1f))
                Text(
                    "Acme Staff 1.0.15",
                    style = inter(11.5.sp, color = NQ.faint)
                )
            }
        }
    }
}

/** Reloads the clock status into [status]; [loading] is cleared either way. */
internal suspend fun refreshTimeClock(repo: Repository, status: MutableState<TimeClockStatus?>, loading: MutableState<Boolean>) {
    (repo.timeClockStatus() as? ApiResult.Success)?.let { status.value = it.data }
    // This runs once the call returns, whatever the result, so the spinner clears even on failure.
    // It is not reached if timeClockStatus throws.
    loading.value = false
}

/** Clock in/out card. Employees only. */
@Composable
private fun TimeClockCard() {
    val repo = StaffNet.repository
    val scope = rememberCoroutineScope()
    // The State objects themselves are remembered, not just their values, so the same holders can
    // be handed to the coroutine block launched by the button.
    val statusState = remember { mutableStateOf<TimeClockStatus?>(null) }
    var status by statusState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    suspend fun refresh() {
        (repo.timeClockStatus() as? ApiResult.Success)?.let { status = it.data }
        loading = false
    }
    // The Unit key makes this run once each time the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    DCard(title = tr("timeclock_title")) {
        if (loading) { DLoading() } else {
            val st = status
            // A null status, meaning no successful load yet, is shown as not clocked in.
            val clockedIn = st?.clocked_in ?: false
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (clockedIn) tr("timeclock_clocked_in", st?.clock_in ?: "")
                    else tr("timeclock_not_clocked_in"),
                    modifier = Modifier.weight(1f),
                    style = inter(13.5.sp, color = NQ.gray)
                )
                DButton(
                    text = tr(if (clockedIn) "timeclock_clock_out" else "timeclock_clock_in"),
                    icon = Icons.Outlined.Schedule,
                    kind = if (clockedIn) BtnKind.Danger else BtnKind.Teal,
                    loading = busy,
                    onClick = {
                        busy = true
                        scope.launch(block = ProfileScreenTimeClockCardClosure2x1x1x1x1(repo, statusState, loadingState, busyState))
                    }
                )
            }
        }
    }
}
