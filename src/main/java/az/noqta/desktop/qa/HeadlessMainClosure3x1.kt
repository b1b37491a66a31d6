/*
 * Renders the main screen for a headless QA run: an update banner on top and, below it, either the
 * staff app or the shell opened at section sec. The exit and logout callbacks do nothing.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.StaffApp
import az.noqta.desktop.ui.kit.AppUpdateBanner
import az.noqta.desktop.ui.shell.Shell

internal class HeadlessMainClosure3x1(
    private val sec: String,
    private val session: Session,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
                Column(Modifier.fillMaxSize()) {
                    AppUpdateBanner(onExit = {})
                    // weight(1f) gives this box all the height the banner leaves free.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // Any other value, including an unset property (null), falls through to
                        // Shell.
                        if (System.getProperty("qa.app") == "staff") {
                            // The staff app gets the requested section through the qa.tab property.
                            System.setProperty("qa.tab", sec)
                            // The property is set on every composition before StaffApp is
                            // composed, so it always holds this instance's sec.
                            StaffApp(session, onLogout = {})
                        } else Shell(session, onLogout = {}, sec)
                    }
                }
    }
}
