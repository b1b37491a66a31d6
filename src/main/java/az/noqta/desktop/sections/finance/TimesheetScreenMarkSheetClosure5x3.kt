/*
 * Composable bridge that draws FinDateTimeField for the clock-in time, reading and writing the
 * shared clockIn state so edits persist across recompositions and reach every holder of that
 * state.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.time.LocalDateTime

/* Clock-in date/time field bound to the given state. */
internal class TimesheetScreenMarkSheetClosure5x3(
    private val clockIn: MutableState<LocalDateTime>,
) : ComposableBridge0(), @Composable () -> Unit {
        @Composable
        override operator fun invoke() {
                FinDateTimeField(
                    value = clockIn.value,
                    onChange = { clockIn.value = it },
                )
        }
    }
