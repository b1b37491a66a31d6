/*
 * A no-argument callback that hands the shared tick state to reload each time it runs.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

internal class MenuModifiersMenuModifiersScreenClosure3x1x1x1(
    private val tick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        reload(tick)
    }
}
