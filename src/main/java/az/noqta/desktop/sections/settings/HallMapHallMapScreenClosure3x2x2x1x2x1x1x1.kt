/*
 * Serves as the canvas pointer-input handler. On every tap it calls select with null as the chosen
 * table, passing along the table list, the selected-id state and the name, seats and zone field
 * states.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Clears the table selection when the canvas is tapped. */
internal class HallMapHallMapScreenClosure3x2x2x1x2x1x1x1(
    private val tables: SnapshotStateList<HMTable>,
    private val selectedId: androidx.compose.runtime.MutableState<Int?>,
    private val fName: androidx.compose.runtime.MutableState<String>,
    private val fSeats: androidx.compose.runtime.MutableState<String>,
    private val fZone: androidx.compose.runtime.MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures suspends and keeps handling gestures until this pointer-input
        // coroutine is cancelled.
        detectTapGestures(onTap = {
            select(tables, selectedId, fName, fSeats, fZone, null)
        })
    }
}
