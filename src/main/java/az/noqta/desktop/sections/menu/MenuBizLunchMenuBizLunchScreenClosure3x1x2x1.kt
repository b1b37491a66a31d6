/*
 * Adapts reload(tick) into a no-argument callback by holding the tick state that reload receives.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState

internal class MenuBizLunchMenuBizLunchScreenClosure3x1x2x1(private val tick: MutableState<Int>) : () -> Unit {
    override fun invoke() = reload(tick)
}
