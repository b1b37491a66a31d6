/*
 * Draws one PosChoice chip per entry of VOID_REASONS. A chip is selected when reason equals its
 * key, and a click stores that key.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.wt

/** The void reason choice chips. */
@OptIn(ExperimentalLayoutApi::class)
internal class PosOrderDialogsVoidOrderSheetClosure2x2(
    private val reason: MutableState<String>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRow: FlowRowScope) {
        // Only the key of each pair is used. For key k the label is looked up with wt under
        // "cancel_reason_void_k".
        VOID_REASONS.forEach { (k, _) ->
            PosChoice(wt("cancel_reason_void_$k"), reason.value == k) { reason.value = k }
        }
    }
}
