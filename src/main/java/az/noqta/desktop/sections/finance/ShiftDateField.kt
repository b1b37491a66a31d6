/*
 * Shows a 130 dp date field that reads the shared date through shiftSheetDate and writes each
 * chosen date back through setShiftDate.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import az.noqta.desktop.ui.kit.DDateField
import java.time.LocalDate

/** [ShiftDateField] class wrapper around the date DDateField. */
internal class ShiftDateField(private val date: MutableState<LocalDate>) {
    @Composable
    operator fun invoke() {
        // The change callback is remembered without keys, so it stays bound to the date holder
        // given at construction.
        DDateField(
            shiftSheetDate(date),
            130.dp,
            onValueChange = remember { { d: LocalDate -> setShiftDate(date, d) } },
        )
    }
}
