/*
 * Shows a two-option segmented control, bonus or fine, whose selection is written straight into
 * the shared kind state.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt

/** Bonus ↔ fine segmented control. */
internal class PayrollScreenAdjustSheetClosure3x3x1(
    private val kind: MutableState<String>,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each pair couples a fixed key with its label from wt.
        val options = listOf("bonus" to wt("pr_bonus"), "fine" to wt("pr_fine"))
        // remember keeps one onSelect lambda across recompositions, which works because it
        // captures the state object rather than its current value.
        FinSeg(
            options = options,
            selected = kind.value,
            onSelect = remember { { c: String -> kind.value = c } },
        )
    }
}
