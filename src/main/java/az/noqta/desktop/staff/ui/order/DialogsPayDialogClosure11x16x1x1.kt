/*
 * Runs as a suspending action that asks the repository to mark the order as debt for the given
 * guest. On success it passes the returned order to onDebtSet, and on error it shows the message
 * in a toast.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.DebtGuest
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

internal class DialogsPayDialogClosure11x16x1x1(
    val repo: Repository,
    val debtOrder: OrderDto,
    val guest: DebtGuest?,
    val onDebtSet: (OrderDto) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // When guest is null, 0 is sent as the guest id.
        when (val r = repo.orderDebtSet(debtOrder.id, guest?.id ?: 0)) {
            is ApiResult.Success -> {
                onDebtSet(r.data)
            }
            is ApiResult.Error -> {
                Toast.show(r.message)
            }
        }
    }
}
