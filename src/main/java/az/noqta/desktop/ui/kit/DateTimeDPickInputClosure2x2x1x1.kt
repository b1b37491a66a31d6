/*
 * Holds a pointer-input loop that sets the given open flag to true on each pointer release while
 * enabled is true.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Olayları Initial geçidinde okur; etkinse her bırakmada açılır pencereyi açar. */
internal class DateTimeDPickInputClosure2x2x1x1(
    enabled: Boolean,
    openDelegate: MutableState<Boolean>,
) {
    val block: suspend AwaitPointerEventScope.() -> Unit = {
        while (true) {
            // The Initial pass sees events before child elements, and nothing is consumed, so
            // children still get the release.
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            if (enabled && ev.type == PointerEventType.Release) openDelegate.value = true
        }
    }
}
