/*
 * Adapts a callback that takes one expiry into a writeOffLot call, passing the scope, approval
 * state, model and confirm state captured at construction.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StockScreenStockScreenClosure5x1x1x1(
    private val scope: CoroutineScope,
    private val approval: MutableState<SApproval?>,
    private val model: StockModel,
    private val confirm: MutableState<SConfirmReq?>
) : (SExpiry) -> Unit {
override fun invoke(expiry: SExpiry) {
        writeOffLot(scope, approval, model, confirm, expiry)
    }
}
