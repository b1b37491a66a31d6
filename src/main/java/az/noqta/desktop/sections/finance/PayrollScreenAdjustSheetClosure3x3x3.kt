/*
 * Shows a 120 dp date field bound to the shared day state, so each picked date replaces day.value
 * and the field recomposes with it.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import az.noqta.desktop.ui.kit.DDateField
import java.time.LocalDate

/** Date picker for the day the adjustment is recorded against. */
internal class PayrollScreenAdjustSheetClosure3x3x3(
    private val day: MutableState<LocalDate>,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember keeps one onChange lambda across recompositions; this is enough because the
        // lambda writes through the captured state object.
        DDateField(
            date = day.value,
            width = 120.dp,
            onChange = remember { { d: LocalDate -> day.value = d } },
        )
    }
}
