package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import kotlinx.coroutines.CoroutineScope

/** Saves the guest count + seat changes; calls [onSaved] if nothing failed. */
internal class PosOrderDialogsGuestsSheetClosure1x1x1(
    private val g: Int,
    private val order: Order,
    private val lines: List<OrderLine>,
    private val onSaved: () -> Unit,
    private val error: MutableState<String?>,
    private val seats: MutableState<Map<Int, Int>>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The guest count is posted only when it changed; a failure here also blocks every seat
        // post below.
        if (g != order.guests) {
            val r = Api.post("panel/order-guests", mapOf("id" to order.id, "guests" to g))
            r.err?.let { error.value = it.message }
        }
        // Seats above the guest count fall back to the last guest; stops posting after the first error.
        lines.forEachIndexed { i, l ->
            val s = minOf(seats.value[i] ?: 0, g)
            if (error.value == null && s != l.seat) {
                val r = Api.post(
                    "panel/order-line-seat",
                    mapOf("id" to order.id, "title" to l.title, "note" to l.note, "seat" to s),
                )
                r.err?.let { error.value = it.message }
            }
        }
        // Busy is cleared on both success and failure, but the sheet only closes through onSaved
        // when no error was set.
        busy.value = false
        if (error.value == null) onSaved()
    }
}
