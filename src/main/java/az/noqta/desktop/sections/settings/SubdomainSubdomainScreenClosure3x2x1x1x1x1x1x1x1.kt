/*
 * Turns key events from the subdomain field into a subdomain request, reporting whether each event
 * was consumed.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import az.noqta.desktop.ui.kit.Loadable

import kotlinx.coroutines.CoroutineScope

/**
 * Submits the subdomain request on Enter or numpad Enter.
 */
internal class SubdomainSubdomainScreenClosure3x2x1x1x1x1x1x1x1(
    private val scope: CoroutineScope,
    private val name: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val state: MutableState<Loadable<SetSite>>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown counts, so one press fires once, and the KeyUp of the same Enter returns
        // false.
        val isEnter = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        if (isEnter) requestSubdomain(scope, name, busy, state)
        // Enter returns true and is consumed; every other key returns false and passes on.
        return isEnter
    }
}
