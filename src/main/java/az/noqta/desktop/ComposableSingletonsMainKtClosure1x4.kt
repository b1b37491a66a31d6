/*
 * Builds the tray menu. The open entry sets the window-visibility flag, and the quit entry exists
 * only while the hub reports running. Because hub.value is read during composition, the menu
 * recomposes when the running state changes, which adds or drops that entry.
 */
package az.noqta.desktop

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.hub.server.HubHost

internal class ComposableSingletonsMainKtClosure1x4(
    private val application: ApplicationScope,
    private val windowVisible: MutableState<Boolean>,
    private val hub: State<HubHost.State>,
) : ComposableBridge1(), @Composable (MenuScope) -> Unit {
    @Composable
    override fun invoke(p1: MenuScope) {
        with(p1) {
                Item(
                    tr("desk_hub_tray_open"),
                    onClick = remember { {
                        windowVisible.value = true
                    } },
                )
                if (hub.value.running) {
                    Item(
                        tr("desk_hub_tray_quit"),
                        onClick = remember(application) { {
                            HubHost.stop()
                            application.exitApplication()
                        } },
                    )
                }
        }
    }
}
