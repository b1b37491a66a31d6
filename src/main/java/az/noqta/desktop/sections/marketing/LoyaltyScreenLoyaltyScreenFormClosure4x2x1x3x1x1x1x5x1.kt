/*
 * Shows one checkbox per loyalty type and keeps the checked keys in typesState, a set shared with
 * the caller. Each toggle assigns a new set instead of changing the old one, so the state sees the
 * change and the boxes recompose.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.wt

// Composable content lambda extracted from LoyaltyScreen.kt
internal class LoyaltyScreenLoyaltyScreenFormClosure4x2x1x3x1x1x1x5x1(
    private val typesState: MutableState<Set<String>>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // For example, with {"discount", "bonus"} set, checking cashback yields {"discount",
        // "cashback"}. Unchecking removes only the key that was toggled. "discount" and "stamp"
        // combine freely with the others.
        listOf(
            "discount" to wt("loyalty_type_discount"),
            "bonus" to wt("loyalty_type_bonus"),
            "cashback" to wt("loyalty_type_cashback"),
            "stamp" to wt("loyalty_type_stamp"),
        ).forEach { (k, t) ->
            val selected = typesState.value.contains(k)
            // "bonus" and "cashback" exclude each other
            val onClick = remember(k) {
                { on: Boolean ->
                    typesState.value = if (!on) typesState.value - k
                    else if (k == "bonus") typesState.value - "cashback" + k
                    else if (k == "cashback") typesState.value - "bonus" + k
                    else typesState.value + k
                }
            }
            // onToggle receives a Boolean. A false value removes the key whatever else is set.
            MktCheck(t, selected, onToggle = onClick)
        }
    }
}
