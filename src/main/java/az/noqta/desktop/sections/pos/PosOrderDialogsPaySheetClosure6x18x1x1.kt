/*
 * Suspend block sending an order's debt-guest choice through cloud debt operations, then reporting
 * back.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.DebtGuest
import az.noqta.desktop.ui.kit.DebtOps
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/** Sets the order's debt guest (0 when none). */
internal class PosOrderDialogsPaySheetClosure6x18x1x1(
    private val order: Order,
    private val guest: DebtGuest?,
    private val onOrder: (Order) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val (res, err) = DebtOps.cloud.setOrder(order.id, guest?.id ?: 0)
        // The response is rebuilt into an Order for the caller; with neither result nor error
        // nothing happens.
        if (res != null) onOrder(Order.of(res)) else if (err != null) Toast.show(err)
    }
}
