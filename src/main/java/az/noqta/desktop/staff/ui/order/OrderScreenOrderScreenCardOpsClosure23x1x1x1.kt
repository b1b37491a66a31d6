/*
 * Looks up a loyalty guest by card code for the branch, returning either the built card state or
 * the error message, never both.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.sections.pos.PayCardState
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository

internal class OrderScreenOrderScreenCardOpsClosure23x1x1x1(
    private val repo: Repository,
    private val branchId: Int,
) : suspend (String) -> Pair<PayCardState?, String?> {
    /**
     * The branch id goes to the lookup as text.
     */
    override suspend fun invoke(code: String): Pair<PayCardState?, String?> =
        when (val r = repo.loyaltyGuestLookup(branchId.toString(), code)) {
            is ApiResult.Success -> PayCardState.of(r.data) to null
            is ApiResult.Error -> null to r.message
        }
}
