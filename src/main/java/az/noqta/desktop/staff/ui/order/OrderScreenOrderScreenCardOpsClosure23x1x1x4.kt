package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.sections.pos.CardCall
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

/**
 * Applies a card discount to the order with the given card code and PIN.
 */
internal class OrderScreenOrderScreenCardOpsClosure23x1x1x4(
    private val repo: Repository,
    private val o: OrderDto,
    private val branchId: Int,
) : suspend (String, String) -> CardCall {
    /**
     * The card call never throws for a rejected card; an error code of "need_approval" is surfaced
     * as needPin so the caller can ask for a PIN instead of just failing.
     */
    override suspend fun invoke(code: String, pin: String): CardCall =
        when (val r = repo.orderCardDiscount(o.id, branchId.toString(), code, pin)) {
            is ApiResult.Success -> CardCall(true)
            is ApiResult.Error -> CardCall(false, error = r.message, needPin = r.code == "need_approval")
        }
}
