/*
 * Updates the order's phone record with a scanned card serial, sending an empty phone when the
 * order has none; the call's result is ignored.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto

internal class OrderScreenOrderScreenCardOpsClosure23x1x1x2(
    private val repo: Repository,
    private val order: OrderDto,
) : suspend (String) -> Unit {
    override suspend fun invoke(serial: String) {
        repo.orderPhoneUpdate(order.id, order.phone ?: "", serial)
    }
}
