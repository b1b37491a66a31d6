/*
 * Reads the hub state once per invocation and may write the shared window-visibility state that
 * Compose observes.
 */
package az.noqta.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import az.noqta.desktop.staff.hub.server.HubHost
import kotlinx.coroutines.CoroutineScope

/** Hub islemirse pencereni gorunen edir. */
internal class ComposableSingletonsMainKtClosure1x2x1(
    private val hub: State<HubHost.State>,
    private val windowVisible: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // This only ever sets the flag to true. When the hub is running, the flag keeps whatever
        // value it had, so this never hides the window.
        if (!hub.value.running) windowVisible.value = true
    }
}
