/*
 * Runs as a suspend function in a coroutine scope, passing the pre-edit lines and the order's id,
 * type and title, which are fixed at construction, to PosPrint for kitchen tickets.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.core.AppState
import kotlinx.coroutines.CoroutineScope

/** Prints kitchen tickets for the lines added to [order] since [before]. */
internal class PosNewOrderOrderEditorDialogSendClosure1x1(
    private val before: List<OrderLine>,
    private val order: Order,
    private val oType: String,
    private val title: String,
    private val runners: Boolean,
    private val depOf: Map<String, String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        // A blank session name is sent as null; the lookup turns each Int key into text, since
        // depOf is keyed by String, so 3 reads depOf["3"], and a missing key gives null.
        PosPrint.kitchenTicketsForAdded(
            before, order.id, oType, title,
            AppState.session?.name?.ifBlank { null },
            { it: Int -> depOf[it.toString()] }, runners,
        )
    }
}
