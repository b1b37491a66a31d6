/*
 * FlowRow content listing seat choices for one order line, keyed by line index in a seats map
 * shared across lines.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr

/**
 * Shared (0) plus a chip per guest for assigning a line to a seat.
 */
internal class PosOrderDialogsGuestsSheetClosure2x2x1(
    private val guests: MutableState<Int>,
    private val lineIndex: Int,
    private val seats: MutableState<Map<Int, Int>>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRow: FlowRowScope) {
        // The range is inclusive, so 3 guests give four chips: shared plus guests 1 to 3.
        for (n in 0..guests.value) {
            val label = if (n == 0) tr("ts_shared") else tr("ts_guest_short") + n
            // A missing entry counts as seat 0; clicking replaces only this line's entry with a
            // new map.
            PosChoice(label, (seats.value[lineIndex] ?: 0) == n, onClick = {
                seats.value = seats.value + (lineIndex to n)
            })
        }
    }
}
