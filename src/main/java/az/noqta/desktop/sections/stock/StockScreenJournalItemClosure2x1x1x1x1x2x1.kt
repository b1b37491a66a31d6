/*
 * Refreshes the stock list first and the production list second, each from its own load call.
 */
package az.noqta.desktop.sections.stock

import kotlinx.coroutines.CoroutineScope

internal class StockScreenJournalItemClosure2x1x1x1x1x2x1(
    private val model: StockModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The production load begins only once the stock load returns.
        model.loadStock(); model.loadProductions()
    }
}
