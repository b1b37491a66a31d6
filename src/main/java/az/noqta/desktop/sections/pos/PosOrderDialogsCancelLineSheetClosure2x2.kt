/*
 * Draws one selectable chip per cancel reason. Clicking a chip stores its key in reasonKey, and a
 * chip shows as selected while its key equals that state.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.tr

/** Səbəb sətirləri (sabit açar siyahısı). */
internal class PosOrderDialogsCancelLineSheetClosure2x2(
    private val reasonKey: MutableState<String>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(p1: FlowRowScope) {
        // Each click lambda is remembered per key, so it stays the same across recompositions.
        cancelReasons.forEach { (k, lbl) ->
            PosChoice(
                tr(lbl), selected = reasonKey.value == k,
                onClick = remember(k) { { reasonKey.value = k } },
            )
        }
    }
}
