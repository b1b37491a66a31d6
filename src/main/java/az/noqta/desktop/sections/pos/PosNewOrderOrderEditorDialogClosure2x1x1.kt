/*
 * Coroutine body that looks up a guest card by branch and code, then attaches its serial and name
 * to the order.
 */
package az.noqta.desktop.sections.pos

import kotlinx.coroutines.CoroutineScope

internal class PosNewOrderOrderEditorDialogClosure2x1x1(
    private val branchId: Int,
    private val code: String,
    private val order: Order,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // attach the card only when the lookup found one
        val (serial, name) = lookupGuestCard(branchId, code) ?: return
        attachGuestCard(order.id, serial, name)
    }
}
