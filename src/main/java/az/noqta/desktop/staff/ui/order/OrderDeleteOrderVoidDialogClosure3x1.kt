/*
 * Shows each void reason as a pill in a flow row, and clicking one stores its key in the shared
 * state.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.pos.VOID_REASONS
import az.noqta.desktop.staff.ui.Pill

/**
 * The chosen key is written to state the caller supplies.
 */
internal class OrderDeleteOrderVoidDialogClosure3x1(
    private val reasonState: MutableState<String>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Hər ləğv səbəbi üçün bir düymə; seçim səbəbin açarını saxlayır.
        for ((k, _) in VOID_REASONS) {
            val label = wt("cancel_reason_void_$k")
            // If the state holds no listed key, no pill shows as selected.
            val selected = reasonState.value == k
            // Caching per key keeps the same click lambda across recompositions.
            val onClick = remember(k) { { reasonState.value = k } }
            Pill(label, selected, onClick = onClick)
        }
    }
}
