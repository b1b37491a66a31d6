package az.noqta.desktop.sections.settings

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.min

/**
 * Pointer handler that resizes a table on the hall map by dragging.
 */
internal class HallMapTableNodeClosure2x3x2x1(
    private val onDragStart: () -> Unit,
    private val curDelegate: State<() -> HMTable?>,
    private val onDragEnd: () -> Unit,
    private val onResize: (Double, Double) -> Unit,
    private val scaleDelegate: State<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The size at drag start is snapshotted; the new size is that snapshot plus the
        // accumulated drag divided by the map scale, snapped to the grid and clamped.
        // In round mode the height follows the width.
        var ow = 0.0
        var oh = 0.0
        // Drag offsets stay in screen pixels and are divided by scale on every event. At scale 2,
        // a 100px drag adds 50 map units.
        var dx = 0.0f
        var dy = 0.0f
        // A cancelled drag also calls onDragEnd, so whatever onDragStart began is always closed.
        detectDragGestures(
                onDragStart = {
                    val c = curDelegate.value() ?: return@detectDragGestures
                    ow = c.w
                    oh = c.h
                    dx = 0f
                    dy = 0f
                    onDragStart()
                },
                onDragEnd = { onDragEnd() },
                onDragCancel = { onDragEnd() },
                onDrag = { change, amount ->
                    change.consume()
                    dx += amount.x
                    dy += amount.y
                    val c = curDelegate.value() ?: return@detectDragGestures
                    var nw = clamp(snap(ow + dx / scaleDelegate.value), 40.0, 400.0)
                    var nh = if (c.round) nw else clamp(snap(oh + dy / scaleDelegate.value), 40.0, 400.0)
                    // Keep the table's right/bottom edge inside the 1000×625 map.
                    nw = minOf(nw, 1000.0 - (c.x ?: 0.0))
                    nh = minOf(nh, 625.0 - (c.y ?: 0.0))
                    if (c.round) {
                        // The edge limits can cut width and height by different amounts, so a
                        // round table takes the smaller of the two to stay square and inside the
                        // map. For example, x=950 and a width of 120 give nw=50 and nh=120, so
                        // both become 50.
                        val m = min(nw, nh)
                        nw = m
                        nh = m
                    }
                    onResize(nw, nh)
                },
            )
    }
}
