package az.noqta.desktop.ui.loyalty

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes [PlanStore] while flagging [refreshing], toasts the error
 * message on failure, then hands focus back to [focus].
 */
internal class LoyaltyOnlyScreenLoyaltyOnlyScreenClosure5x1x2x1x1(
    private val refreshing: MutableState<Boolean>,
    private val focus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is set before the suspend call so the UI shows refreshing for the whole round
        // trip; it is cleared before the error toast, on success and failure alike.
        refreshing.value = true
        val r = PlanStore.refresh()
        refreshing.value = false
        if (r is ApiResult.Err) Toast.show(r.message)
        // Focus returns after every refresh, including failed ones, so the input stays ready.
        refocus(focus)
    }
}
