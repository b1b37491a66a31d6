/*
 * Composable flow-row content that shows one Pill per delivery reason and records the picked
 * reason's code in key.
 */
package az.noqta.desktop.staff.ui.courier

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.Pill

internal class CourierScreenCourierScreenClosure4x3x1(
    private val key: MutableState<String>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRow: FlowRowScope) {
        val reasons = listOf(
            "no_answer" to tr("dlv_reason_no_answer"),
            "refused" to tr("dlv_reason_refused"),
            "wrong_address" to tr("dlv_reason_wrong_address"),
            "other" to tr("dlv_reason_other"),
        )
        for ((k0, label) in reasons) {
            // A pill is selected when key holds its code, so clicking one, say "refused",
            // deselects the others. Keying remember on key and k0 reuses each click lambda across
            // recompositions.
            Pill(label, key.value == k0, onClick = remember(key, k0) { { key.value = k0 } })
        }
    }
}
