/*
 * Draws one named terminal screen in a fixed state for headless QA rendering. Every pin variant
 * reuses TerminalPinContent, and the section name decides its flags. The inside sections read a
 * session that must already be stored in the shared reference. All callbacks are empty, so no
 * screen reacts to input.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.runtime.Composable
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.StaffHome
import az.noqta.desktop.terminal.IdleLockHost
import az.noqta.desktop.terminal.SetupBranchList
import az.noqta.desktop.terminal.SetupFrame
import az.noqta.desktop.terminal.TermConf
import az.noqta.desktop.terminal.TerminalPinContent
import java.util.concurrent.atomic.AtomicReference

/** Renders one terminal section by name; sections not handled here are passed on to [ExtrasQa]. */
internal class HeadlessRenderTerminalClosure1x1(
    private val sec: String,
    private val conf: TermConf,
    private val branches: List<Pair<Int, String>>,
    private val session: AtomicReference<Session?>,
) : ComposableBridge0(), @Composable () -> Unit {
    /**
     * Only "pin" gets lockedUntil "12"; its other variants get an empty string. For example,
     * "pin-offline" sets only online to false. Both inside sections render the same, and
     * session.get()!! throws if the reference holds null when this composes.
     */
    @Composable
    override fun invoke() = when (sec) {
        "pin", "pin-clock", "pin-error", "pin-offline", "pin-narrow" -> TerminalPinContent(
            conf = conf,
            logo = null,
            lockedUntil = if (sec == "pin") "12" else "",
            error = if (sec == "pin-error") tr("desk_term_pin_locked") else null,
            info = null,
            narrow = sec == "pin-narrow",
            online = sec != "pin-offline",
            clockMismatch = sec == "pin-clock",
            onBegin = {},
            onLogo = {},
            onForgot = {},
            onBack = {},
        )
        "inside", "inside-summary" -> IdleLockHost(0) { StaffHome(session = session.get()!!, onSwitchBranch = {}) }
        "setup-branches" -> SetupFrame {
            // The branch list is shown as given with no error, and empty callbacks mean that
            // picking a branch or going back does nothing.
            SetupBranchList(branches = branches, error = null, onPick = {}, onBack = {})
        }
        "setup-form" -> SetupFrame { landlordSetupFormHarness() }
        "setup", "setup-otp" -> SetupFrame(HeadlessRenderTerminalClosure1x1x1(sec))
        // Any other section is one of the extra QA screens.
        else -> ExtrasQa.render(sec, conf)
    }
}
