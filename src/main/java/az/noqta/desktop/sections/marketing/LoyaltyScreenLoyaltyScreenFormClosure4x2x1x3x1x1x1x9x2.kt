/*
 * Renders stamp style presets inside a flow row, one option per preset id, each labelled by its
 * translated text, marked selected when it equals the shared state, and wired to write its id back
 * into that state.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt

/** Lists every stamp style preset as a selectable option bound to the chosen style. */
internal class LoyaltyScreenLoyaltyScreenFormClosure4x2x1x3x1x1x1x9x2(
    private val stampStyleDelegate: MutableState<String>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        val stampStyles = MktPanelInfo.STAMP_STYLES
        for (styleId in stampStyles) {
            val styleLabel = wt("loyalty_stamp_style_$styleId")
            val isSelected = stampStyleDelegate.value == styleId
            val selectedStyleState = stampStyleDelegate
            // Keyed by styleId, so the same callback object survives recompositions while that id
            // stays in place.
            val onStyleSelected: () -> Unit = remember(styleId) {
                { selectedStyleState.value = styleId }
            }
            StampStyleOption(styleId, styleLabel, isSelected, onStyleSelected)
        }
    }
}
