/*
 * Turns pointer drags into table moves on a canvas of 1000 by 625 units. At drag start it records
 * the table's position as the origin. Each drag event adds the pixel delta, divides the total by
 * the current scale, snaps and clamps it, and reports the result through onMove. The table is read
 * through a State-held function on each callback, so if it returns null, that event produces no
 * move.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drag handler that reads the current table on each callback; moves are snapped and clamped
 *  to the canvas. */
internal class HallMapTableNodeClosure2x1x1(
    private val onDragStart: () -> Unit,
    private val cur: State<() -> HMTable?>,
    private val onDragEnd: () -> Unit,
    private val onMove: (Double, Double) -> Unit,
    private val scale: State<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Drag origin in canvas units; a missing x or y counts as 0.
        var ox = 0.0
        var oy = 0.0
        // Raw pointer movement since drag start. The whole sum is divided by scale on each event,
        // e.g. ox 100, dx 40 at scale 2 gives 120 before snapping; the upper clamp 1000 minus a
        // width of 80 keeps the value at most 920.
        var dx = 0f
        var dy = 0f
        // Cancel calls onDragEnd too, so an interrupted drag ends the same way as a finished one.
        detectDragGestures(
            onDragStart = {
                val t = cur.value() ?: return@detectDragGestures; ox = t.x ?: 0.0; oy = t.y ?: 0.0; dx = 0f; dy = 0f; onDragStart()
            },
            onDragEnd = { onDragEnd() },
            onDragCancel = { onDragEnd() },
            onDrag = { change, amt ->
                change.consume(); dx += amt.x; dy += amt.y
                val t = cur.value() ?: return@detectDragGestures
                onMove(clamp(snap(ox + dx / scale.value), 0.0, 1000.0 - (t.w)), clamp(snap(oy + dy / scale.value), 0.0, 625.0 - (t.h)))
            },
        )
    }
}
