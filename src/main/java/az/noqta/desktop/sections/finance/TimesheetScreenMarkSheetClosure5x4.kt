/*
 * Composable bridge that draws the clock-out control from two caller-owned states: a boolean
 * saying whether a clock-out applies, and the clock-out time itself. Toggling the switch writes
 * hasOut, and the next recomposition swaps the dash placeholder for a date-time field, or the
 * field for the dash.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.dSwitchColors
import az.noqta.desktop.ui.kit.inter

import java.time.LocalDateTime

/* Clock-out row: a switch toggles whether a clock-out time is set; without one a dash is shown. */
internal class TimesheetScreenMarkSheetClosure5x4(
    private val hasOut: MutableState<Boolean>,
    private val clockOut: MutableState<LocalDateTime>,
) : ComposableBridge0(), @Composable () -> Unit {
        @Composable
        override operator fun invoke() {
                // The switch and the slot after it share one row, spaced 10 dp apart and centred
                // vertically so the switch lines up with whichever of the dash or the field is
                // shown.
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        Switch(
                            checked = hasOut.value,
                            onCheckedChange = { hasOut.value = it },
                            colors = dSwitchColors(),
                        )
                        if (!hasOut.value) {
                            // Turning the switch off only hides the field, and clockOut keeps its
                            // last value, so switching back on shows the earlier time rather than
                            // a reset one.
                            Text(
                                text = "—",
                                style = inter(
                                    size = 13.sp,
                                    color = NQ.faint
                                ),
                            )
                        } else {
                            // Edits write straight into clockOut, and the field is shown only
                            // while hasOut is true.
                            FinDateTimeField(
                                value = clockOut.value,
                                onChange = { clockOut.value = it },
                            )
                        }
                    },
                )
        }
    }
