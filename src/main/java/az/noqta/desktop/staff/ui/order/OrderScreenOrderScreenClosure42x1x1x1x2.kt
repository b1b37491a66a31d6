/*
 * Cancels part of an order line, then refreshes the order and prints a cancellation runner. The
 * server call runs first. On error, onError gets the message and whether the code was
 * need_approval, and nothing else happens. On success the cancel dialog state is cleared and the
 * order is reloaded. A runner is then printed unless the order type config sets runner to 0. The
 * done toast appears only when printing succeeds or is skipped.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.MenuItemDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderItemLine
import az.noqta.desktop.staff.data.remote.OrderTypeConfig
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

internal class OrderScreenOrderScreenClosure42x1x1x1x2(
    private val repo: Repository,
    private val o: OrderDto,
    private val line: OrderItemLine,
    private val qty: Int,
    private val reasonKey: String,
    private val reason: String,
    private val writeoff: Boolean,
    private val pin: String,
    private val typeCfg: OrderTypeConfig?,
    private val onError: (String, Boolean) -> Unit,
    private val cancelLineDelegate: MutableState<OrderItemLine?>,
    private val currentOrderIdDelegate: MutableState<String?>,
    private val orderDelegate: MutableState<OrderDto?>,
    private val orderType: String,
    private val byId: Map<String, MenuItemDto>,
    private val title: String,
    private val session: Session?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The value sent is line.qty minus qty. For example, a line of 5 with qty 2 sends 3, while
        // the runner below prints the line with qty 2.
        val r = repo.orderCancelItem(o.id, line.title, line.note ?: "", line.qty - qty, reasonKey, reason, writeoff, pin)
        if (r is ApiResult.Error) {
            onError(r.message, r.code == "need_approval")
            return
        }
        cancelLineDelegate.value = null
        reloadOrder(repo, currentOrderIdDelegate, orderDelegate)
        // A missing type config is treated as needing runners.
        val needRunners = typeCfg == null || typeCfg.runner != 0
        val ok = if (!needRunners) true else {
            // Print a cancellation runner for the cancelled quantity
            val r2 = printRunners(
                orderType, byId, currentOrderIdDelegate, title, session, orderDelegate,
                listOf(line.copy(qty = qty)), tr("runner_mark_cancel"), "cancel",
            )
            r2.ok
        }
        if (ok) Toast.show(tr("cancel_done"))
    }
}
