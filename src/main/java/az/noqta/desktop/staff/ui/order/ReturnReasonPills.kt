/*
 * Shows one pill per RETURN_REASONS entry in a FlowRow. A click writes that key into the shared
 * state, and the pill whose key matches is drawn as selected.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.Pill

internal class ReturnReasonPills(
    private val reasonKey: MutableState<String?>,
) {
    @Composable
    fun FlowRowScope.invoke() {
        // remember(key) keeps each pill's click handler the same across recompositions.
        RETURN_REASONS.forEach { (key, label) ->
            Pill(
                tr(label),
                selected = reasonKey.value == key,
                onClick = remember(key) { { reasonKey.value = key } },
            )
        }
    }
}
