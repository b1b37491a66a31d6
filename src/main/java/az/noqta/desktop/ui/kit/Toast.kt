package az.noqta.desktop.ui.kit

import androidx.compose.material3.SnackbarHostState
import az.noqta.desktop.core.PlanStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** App-wide toast, shown through a shared SnackbarHostState. */
object Toast {
    /**
     * One shared host; whichever SnackbarHost uses it shows every toast.
     */
    val host = SnackbarHostState()
    private val scope = CoroutineScope(Dispatchers.Main)

    /** The most recently raised toast text. */
    @Volatile
    var last: String? = null
        private set

    /**
     * Safe to call from any thread; display is posted to the Main dispatcher.
     */
    fun show(text: String) {
        // PlanStore may swallow the toast; then nothing is shown or recorded.
        if (PlanStore.swallowToast(text)) return
        last = text
        scope.launch {
            // Dismissing first makes a new toast replace the visible one instead of queuing behind
            // it.
            host.currentSnackbarData?.dismiss()
            host.showSnackbar(text)
        }
    }
}
