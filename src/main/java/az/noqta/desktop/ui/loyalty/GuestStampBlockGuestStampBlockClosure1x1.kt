/*
 * Exposes guest reward redemption as a suspend (Int) -> ApiResult value that can be passed as a
 * function.
 */
package az.noqta.desktop.ui.loyalty

import az.noqta.desktop.core.ApiResult

/** Reference to [redeemGuestReward]. */
internal object GuestStampBlockGuestStampBlockClosure1x1 : suspend (Int) -> ApiResult {
    override suspend fun invoke(guestId: Int): ApiResult = redeemGuestReward(guestId)
}
