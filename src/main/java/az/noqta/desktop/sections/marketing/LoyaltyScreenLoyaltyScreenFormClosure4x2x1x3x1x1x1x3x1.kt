/*
 * Draws one LayoutOption for each of the three logo layout keys in a flow row. The option whose
 * key equals logoLayoutState is marked selected, and clicking an option writes its key back. At
 * most one option is selected, and none is if the state holds any other value.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.wt

// Composable content lambda extracted from LoyaltyScreen.kt
internal class LoyaltyScreenLoyaltyScreenFormClosure4x2x1x3x1x1x1x3x1(
    private val logoLayoutState: MutableState<String>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Each label key is built from the option key, for example "loyalty_logo_layout_center".
        // The click lambda is remembered per key.
        listOf("auto", "left", "center").forEach { k ->
            LayoutOption(
                k,
                wt("loyalty_logo_layout_$k"),
                logoLayoutState.value == k,
                remember(k) { { logoLayoutState.value = k } },
            )
        }
    }
}
