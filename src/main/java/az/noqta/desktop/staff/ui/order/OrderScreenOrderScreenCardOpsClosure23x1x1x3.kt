/*
 * Redeems a loyalty reward on the order by card code and pin, mapping the repository result to a
 * CardCall for the card UI.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.sections.pos.CardCall
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

internal class OrderScreenOrderScreenCardOpsClosure23x1x1x3(
    private val repo: Repository,
    private val order: OrderDto,
    private val branchId: Int,
) : suspend (String, String) -> CardCall {
    /**
     * Success carries the reward title, empty if absent; an error whose code is need_approval also
     * sets needPin on the failed call.
     */
    override suspend fun invoke(code: String, pin: String): CardCall =
        when (val r = repo.orderRewardRedeem(order.id, branchId.toString(), code, pin)) {
            is ApiResult.Success ->
                CardCall(ok = true, title = r.data["title"]?.asString.orEmpty())
            is ApiResult.Error -> CardCall(
                ok = false, error = r.message,
                needPin = r.code == "need_approval",
            )
        }
}
