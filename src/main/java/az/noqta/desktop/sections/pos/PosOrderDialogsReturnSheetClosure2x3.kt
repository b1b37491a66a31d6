/*
 * Renders one PosChoice chip per return reason inside a FlowRow. A chip is selected when reasonKey
 * holds its key, and a click writes that key into the shared state.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.tr

/** Reason picker; the labels reuse the cancel reason texts. */
@OptIn(ExperimentalLayoutApi::class)
internal class PosOrderDialogsReturnSheetClosure2x3(
    private val reasonKey: MutableState<String>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRow: FlowRowScope) {
        // The pair order sets the chip order; the first value is what ends up in reason_key, the
        // second only picks the translated label.
        listOf(
            "guest_changed" to "cancel_reason_guest_changed",
            "quality" to "cancel_reason_quality",
            "long_wait" to "cancel_reason_long_wait",
            "waiter_error" to "cancel_reason_waiter_error",
            "other" to "cancel_reason_other",
        ).forEach { (k, label) ->
            PosChoice(tr(label), reasonKey.value == k) { reasonKey.value = k }
        }
    }
}
