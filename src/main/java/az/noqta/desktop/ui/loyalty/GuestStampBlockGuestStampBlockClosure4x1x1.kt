/*
 * Performs one guest reward redemption inside a coroutine: the injected redeem call returns an
 * ApiResult, the shared busy state is cleared, then a toast shows success or the error.
 */
package az.noqta.desktop.ui.loyalty

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** Redeems the guest's reward, clears the busy flag and toasts the outcome. */
internal class GuestStampBlockGuestStampBlockClosure4x1x1(
    private val redeem: suspend (Int) -> ApiResult,
    private val guestId: Int,
    private val onRedeemed: () -> Unit,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val r = redeem(guestId)
        // Cleared before the branch, so both Ok and Err outcomes release busy.
        busy.value = false
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(wt("loyalty_redeemed"))
                onRedeemed()
            }
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}
