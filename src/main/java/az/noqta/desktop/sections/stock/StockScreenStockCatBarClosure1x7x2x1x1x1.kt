/*
 * Deletes the active stock category on the server, then resets the filter and reloads categories
 * and stock.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.Api
import kotlinx.coroutines.CoroutineScope

internal class StockScreenStockCatBarClosure1x7x2x1x1x1(
    private val active: SStockCat,
    private val model: StockModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Api.post("panel/stockcat-delete", mapOf("id" to active.id))
        // The filter goes back to all because the deleted category can no longer be selected.
        model.catFilter = "all"; model.loadCats(); model.loadStock()
    }
}
