/*
 * Draws preset buttons for a transfer that write into the shared qty map how much of each order
 * item, keyed by its index in order.items, is to be moved.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton

/** Köçürmə dialoqu: "Hamısı" düyməsi və hər qonaq (yer) üçün ayrıca düymə. */
internal class DialogsTransferDialogClosure3x1x1x2(
    private val order: OrderDto,
    private val qty: SnapshotStateMap<Int, Int>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Sets every item's entry to its full quantity.
        DButton(tr("transfer_all"), kind = BtnKind.Ghost, onClick = {
            order.items.forEachIndexed { i, it -> qty[i] = it.qty }
        })
        // Makes one button per distinct positive seat, in ascending order; seats [2, null, 1, 2]
        // give buttons 1 and 2. Each seat button fully rewrites the map, so items without a seat,
        // at seat 0 or at another seat get 0.
        order.items.mapNotNull { it.seat }.filter { it > 0 }.distinct().sorted().forEach { seat ->
            DButton("${tr("ts_guest")} $seat", kind = BtnKind.Ghost, onClick = {
                order.items.forEachIndexed { i, it -> qty[i] = if (it.seat == seat) it.qty else 0 }
            })
        }
    }
}
