/*
 * Builds a Compose dialog that moves an order to another waiter. The hall's waiters become pick
 * options, and a pick starts an async assign call through ops. That call either reports the new
 * waiter through onDone or shows its message inside the dialog. The busy and error states link the
 * coroutine with the rendered dialog.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.WaiterOpt
import az.noqta.desktop.ui.kit.WaiterPick
import az.noqta.desktop.ui.kit.WaiterPickList
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.launch

/**
 * A null waiters list yields no options. Only id and name are carried into each option.
 */
fun HallInfoDto.waiterOpts(): List<WaiterOpt> =
    (waiters ?: emptyList()).map { WaiterOpt(it.id, it.name) }

/**
 * Dialog that hands an order to another waiter. The choices come from [WaiterPick] over the hall's
 * waiters (with the caller's own id and can_assign). Picking the current waiter just dismisses.
 * onDone gives the server's employee_name, or the picked option's name when that is blank.
 */
@Composable
fun WaiterHandDialog(orderId: String, orderName: String, currentEid: Int?, hall: HallInfoDto, ops: WaiterOps,
    onDone: (waiterName: String) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val opts = WaiterPick.options(hall.waiterOpts(), hall.me, hall.can_assign)
    // A blank orderName leaves the translated title alone. Otherwise an em dash and the name are
    // appended.
    val title = wt("ts_waiter_title") + if (orderName.isBlank()) "" else " \u2014 $orderName"

    fun assign(w: WaiterOpt) {
        // Comparing against currentEid skips a needless server call. When currentEid is null,
        // every pick goes to the server.
        if (w.id == currentEid) { onDismiss(); return }
        // busy disables the list through enabled = !busy. Clearing error stops an earlier failure
        // message from lingering during the retry.
        busy = true; error = null
        scope.launch {
            when (val r = ops.assign(orderId, w.id)) {
                is ApiResult.Success -> onDone(r.data.employee_name.ifBlank { w.name })
                is ApiResult.Error -> { error = r.message; busy = false }
            }
        }
    }

    SDialog(title, onDismiss, busy = busy, width = 460.dp, cancelLabel = tr("cancel"), error = error) {
        Text(tr("desk_waiter_hand"), style = inter(13.sp, color = NQ.gray))
        WaiterPickList(opts, currentEid, me = hall.me, enabled = !busy) { assign(it) }
    }
}
