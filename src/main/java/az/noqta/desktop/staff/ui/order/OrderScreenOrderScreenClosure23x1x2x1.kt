/*
 * Wraps reloadOrder as a no-argument suspend action that passes along the repository and the
 * shared current-id and order states each time it runs.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

internal class OrderScreenOrderScreenClosure23x1x2x1(
    private val repo: Repository,
    private val currentOrderId: MutableState<String?>,
    private val order: MutableState<OrderDto?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        reloadOrder(repo, currentOrderId, order)
    }
}
