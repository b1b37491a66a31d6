/*
 * Builds a stock-adjust request that removes an expired lot's whole quantity, with reason
 * "expired", and posts it with the PIN it is given.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

// Writes off the whole quantity of an expired lot, approved with the given PIN.
internal class StockScreenStockScreenWriteOffLotClosure1x2(private val model: StockModel, private val l: SExpiry, private val note: String) : suspend (String) -> ApiResult {
    override suspend fun invoke(pin: String): ApiResult {
        val body = mapOf(
            "branch_id" to model.branchId,
            "ingredient_id" to l.ingredientId,
            "qty_delta" to SF.post(-l.qty),
            "reason" to "expired",
            "warehouse_id" to l.warehouseId,
            "note" to note,
            "approve_pin" to pin,
        )
        return Api.post("panel/stock-adjust", body)
    }
}
