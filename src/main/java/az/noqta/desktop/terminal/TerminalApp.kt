/*
 * Picks the terminal's screen from its stored configuration and the current session: setup when
 * unconfigured, then an automatic venue session, a PIN screen for it, and finally the staff or
 * loyalty home behind an idle lock.
 */
package az.noqta.desktop.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.StaffHome
import az.noqta.desktop.ui.loyalty.LoyaltyOnlyScreen

@Composable
fun TerminalApp(s: Session?) {
    val conf = TerminalDevice.conf
    // With no configuration, any leftover session is cleared so it doesn't outlive the missing
    // configuration.
    if (conf == null) {
        LaunchedEffect(Unit) { if (AppState.session != null) AppState.set(null) }
        TerminalSetupScreen()
        return
    }

    if (s == null) {
        val token = conf.token
        // Keyed on the token, so the venue session is set once per token; nothing renders until it
        // returns here as s.
        LaunchedEffect(token) { AppState.set(conf.venueSession()) }
        return
    }

    // The venue session still needs a PIN, so only a session with another role reaches the home
    // screens.
    if (s.role == "branch") {
        TerminalPinScreen(conf)
        return
    }

    // lockSec, 60 by default in TermConf, is handed to IdleLockHost around both home screens.
    IdleLockHost(conf.lockSec) {
        if (PlanStore.info.loyaltyOnly && !s.isOwner()) {
            LoyaltyOnlyScreen(s, onChangeBranch = {})
        } else {
            StaffHome(s, {})
        }
    }
}
