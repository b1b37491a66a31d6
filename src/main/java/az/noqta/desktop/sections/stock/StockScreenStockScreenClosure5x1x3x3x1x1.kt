/*
 * Reloads only the stock list when run; categories and productions are left as they are.
 */
package az.noqta.desktop.sections.stock

import kotlinx.coroutines.CoroutineScope

internal class StockScreenStockScreenClosure5x1x3x3x1x1(
    private val model: StockModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.loadStock()
    }
}
