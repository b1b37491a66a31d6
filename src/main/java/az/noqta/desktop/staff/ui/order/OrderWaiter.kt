/*
 * Chooses the waiter button in an open order's top bar. The user's own order, or any order when
 * hall.can_assign is set, gets the hand-over button that calls onHand. Otherwise the take-over
 * button launches a coroutine in scope. There, what OrderScreenOrderScreenClosure8x4x12x1x1
 * returns for waiterOps, o, hall, repo and the order states is run with that coroutine.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.SupervisorAccount
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.DButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The order's waiter in the top bar: the order's own waiter (or one who may assign) hands it to
 * another in [WaiterHandDialog]; anyone else takes it over.
 */
@Composable
internal fun OrderWaiterAction(
    o: OrderDto, hall: HallInfoDto, waiterOps: WaiterOps, repo: Repository, scope: CoroutineScope,
    currentOrderId: MutableState<String?>, order: MutableState<OrderDto?>, onHand: () -> Unit,
) {
    // Either a waiter_eid match with hall.me or the assign right is enough, so a user who may
    // assign never sees the take-over button.
    if (o.waiter_eid == hall.me || hall.can_assign) DButton(tr("desk_waiter_hand"), Icons.Outlined.SupervisorAccount, onClick = onHand)
    else DButton(tr("ts_take_table"), Icons.Outlined.PersonAdd, onClick = {
        scope.launch { OrderScreenOrderScreenClosure8x4x12x1x1(waiterOps, o, hall, repo, currentOrderId, order)(this) }
    })
}
