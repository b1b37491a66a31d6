/*
 * Binds a FinTimeField to the shared end time, reading through shiftSheetEnd and writing changes
 * through setShiftEnd.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalTime

/** [ShiftEndField] class wrapper around the end [FinTimeField]. */
internal class ShiftEndField(private val end: MutableState<LocalTime>) {
    @Composable
    operator fun invoke() {
        // The remembered callback keeps the first end holder across recompositions.
        FinTimeField(
            value = shiftSheetEnd(end),
            onChange = remember { { t: LocalTime -> setShiftEnd(end, t) } },
        )
    }
}
