/*
 * Exposes a reload of the shared tick state as a no-argument callback.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

internal class MenuComboMenuComboScreenClosure3x1x1x1(
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() = reload(tick)
}
