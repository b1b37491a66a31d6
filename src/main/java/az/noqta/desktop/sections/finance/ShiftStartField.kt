/*
 * Binds a FinTimeField to the shared start time, reading through shiftSheetStart and writing
 * changes through setShiftStart.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalTime

/** [ShiftStartField] class wrapper around the start [FinTimeField]. */
internal class ShiftStartField(private val start: MutableState<LocalTime>) {
    @Composable
    operator fun invoke() {
        // The remembered callback keeps the first start holder across recompositions.
        FinTimeField(
            value = shiftSheetStart(start),
            onChange = remember { { t: LocalTime -> setShiftStart(start, t) } },
        )
    }
}
