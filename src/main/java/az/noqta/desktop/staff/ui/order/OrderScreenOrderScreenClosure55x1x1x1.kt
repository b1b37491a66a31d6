package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.GuestMiniDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the order after a guest card was attached, shows a toast and,
 * if payment was requested afterwards, opens the payment dialog.
 */
internal class OrderScreenOrderScreenClosure55x1x1x1(
    private val guest: GuestMiniDto,
    private val repo: Repository,
    private val currentOrderId: MutableState<String?>,
    private val order: MutableState<OrderDto?>,
    private val payAfterGuest: MutableState<Boolean>,
    private val showPay: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reloadOrder(repo, currentOrderId, order)
        // A blank note adds nothing, otherwise it is appended after " · ".
        Toast.show(
            tr("gcard_attached") + if (guest.note.isBlank()) "" else " · ${guest.note}",
        )
        // The flag is cleared before opening payment so a later reload does not reopen the dialog.
        if (payAfterGuest.value) {
            payAfterGuest.value = false
            showPay.value = true
        }
    }
}
