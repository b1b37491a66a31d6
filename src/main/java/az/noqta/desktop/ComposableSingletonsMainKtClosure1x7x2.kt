/*
 * Builds the desktop app's root content. A full-size Box holds a Column with the update banner
 * above App(). The waiter-call poller and banners, the print-error host, the plan prompt host and
 * a snackbar host are layered over that Column. WindowState and ApplicationScope are passed in so
 * the close action given to AppUpdateBanner can record the window placement before exiting.
 */
package az.noqta.desktop

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import az.noqta.desktop.core.Prefs
import az.noqta.desktop.staff.ui.PrintErrorHost
import az.noqta.desktop.ui.kit.AppUpdateBanner
import az.noqta.desktop.ui.kit.PlanPromptHost
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.WaiterCallBanners
import az.noqta.desktop.ui.kit.WaiterCallPoller

/**
 * Uygulama gövdesi — updater bandı (üstte) + `App()`, çağırı bandları,
 * yazdırma hatası, plan bildirişi ve global yüzer toast.
 */
internal class ComposableSingletonsMainKtClosure1x7x2(
    private val state: WindowState,
    private val scope: ApplicationScope,
) : ComposableBridge0(), @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Box draws later children over earlier ones, so everything declared after the Column
        // overlays the app content instead of taking layout space.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Çıxışda pəncərənin maksimal vəziyyəti yadda saxlanır.
                val closeApp = remember(state, scope) {
                    {
                        // Stored before exitApplication is called; the flag is true only for
                        // WindowPlacement.Maximized, so floating or fullscreen windows store
                        // false.
                        Prefs.put("maximized", state.placement == WindowPlacement.Maximized)
                        scope.exitApplication()
                    }
                }
                AppUpdateBanner(closeApp)

                // weight(1f) gives App all the Column height left after the banner, so the banner
                // pushes content down rather than covering it.
                Box(Modifier.weight(1f).fillMaxWidth()) { App() }
            }

            WaiterCallPoller()
            WaiterCallBanners(Modifier.align(Alignment.TopCenter))
            PrintErrorHost()
            PlanPromptHost()

            // Toast — sağ alt küncdə yüzer snackbar.
            SnackbarHost(
                hostState = Toast.host,
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            ) { data ->
                Snackbar(data)
            }
        }
    }
}
