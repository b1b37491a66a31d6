package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

/** Reference to the screen's `reload`, bound to its tick state. */
internal class MenuIngredientsMenuIngredientsScreenClosure3x1x1x1x1(
    private val tickState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Any write to the tick state, even an increment, is what triggers the reload.
        reload(tickState)
    }
}

/** Bumps the tick counter. */
internal fun reload(tickState: MutableState<Int>) { tickState.value++ }
