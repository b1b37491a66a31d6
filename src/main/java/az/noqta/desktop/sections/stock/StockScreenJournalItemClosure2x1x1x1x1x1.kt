/*
 * Sends a cancel request for one production's id and hands the API result back to the caller
 * unchanged.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

internal class StockScreenJournalItemClosure2x1x1x1x1x1(
    private val p: SProduction
) : suspend () -> ApiResult {
    override suspend fun invoke(): ApiResult = Api.post("panel/production-cancel", mapOf("id" to p.id))
}
