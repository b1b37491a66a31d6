/*
 * Turns pointer drags into moves of a shared crop offset, passing each new position through a
 * caller-supplied clamp.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput

// Drags the crop offset, keeping it inside the bounds given by clamp.
internal fun Modifier.menuPhotoCropDrag(
    off: MutableState<Offset>, clamp: (Offset) -> Offset,
): Modifier = pointerInput(Unit) {
    // Each delta is added to the current offset before clamping, and consuming the change keeps
    // outer handlers from also acting on it.
    detectDragGestures { ch, d ->
        ch.consume()
        off.value = clamp(off.value + d)
    }
}
