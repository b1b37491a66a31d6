/*
 * Builds the stock screen's column from two permission flags: canList shows the autostop card and
 * the stock list card, and canStock shows the expiry and production cards. Cards report back
 * through the shared MutableStates, such as confirmState for confirmations and sheetState for the
 * list card.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt
import kotlinx.coroutines.CoroutineScope

/** Scrollable column of the stock screen: autostop, expiry and production cards, then the stock list card. */
internal class StockScreenStockScreenClosure5x1(
    private val canList: Boolean,
    private val model: StockModel,
    private val canStock: Boolean,
    private val scope: CoroutineScope,
    private val approvalState: MutableState<SApproval?>,
    private val confirmState: MutableState<SConfirmReq?>,
    private val filtered: List<SStockRow>,
    private val sheetState: MutableState<StockSheet?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        column: ColumnScope,
    ) {
        if (canList) {
            AutostopCard(model)
        }
        if (canStock) {
            // Keyed on scope and model, so the expiry callback is rebuilt only when one of them
            // changes.
            ExpiryCard(model, remember(scope, model) { StockScreenStockScreenClosure5x1x1x1(scope, approvalState, model, confirmState) })
        }
        if (canStock) {
            // Unkeyed, so this setter is made once and only stores the production card's
            // confirmation request.
            ProductionCard(model, remember { { l: SConfirmReq -> confirmState.value = l } })
        }
        if (canList) {
            SCard(
                wt("nav_stock_left"),
                content = StockScreenStockScreenClosure5x1x3(model, filtered, scope, confirmState, sheetState),
            )
        }
    }
}
