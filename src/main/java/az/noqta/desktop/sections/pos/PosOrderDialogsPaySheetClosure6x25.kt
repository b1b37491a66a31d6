/*
 * Renders quick-tender choices that overwrite the shared givenText state: one writes amount plus
 * tip, the rest write fixed values. None is ever shown selected, since each passes false.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.tr

// Quick-tender choices: the exact total with tip, then fixed banknote amounts.
internal class PosOrderDialogsPaySheetClosure6x25(
    private val amount: Double,
    private val tip: Double,
    private val givenText: MutableState<String>,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Keyed on amount and tip so the lambda picks up new values; amount 18.4 with tip 1.6
        // writes fmt2(20.0).
        PosChoice(tr("pay_exact"), false, onClick = remember(amount, tip) {
            { givenText.value = fmt2(amount + tip) }
        })
        // Each whole value is converted to Double before fmt2, so 50 writes fmt2(50.0).
        listOf(5, 10, 20, 50, 100, 200).forEach { v ->
            PosChoice(v.toString(), false, onClick = remember(v) { { givenText.value = fmt2(v.toDouble()) } })
        }
    }
}
