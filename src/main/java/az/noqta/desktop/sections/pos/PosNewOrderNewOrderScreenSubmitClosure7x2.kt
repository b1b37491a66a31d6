/*
 * Coroutine body that prints kitchen tickets for order id through PosPrint.kitchenTickets, passing
 * its type, title, waiter, runners flag and a department lookup.
 */
package az.noqta.desktop.sections.pos

import kotlinx.coroutines.CoroutineScope

internal class PosNewOrderNewOrderScreenSubmitClosure7x2(
    private val noKitchen: Boolean,
    private val id: String,
    private val oType: String,
    private val ticketTitle: String,
    private val waiter: String,
    private val runners: Boolean,
    private val depOf: Map<String, String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (!noKitchen) {
            PosPrint.kitchenTickets(
                id, oType, ticketTitle,
                waiter, { s -> depOf[s.toString()] }, runners,
            )
        }
    }
}
