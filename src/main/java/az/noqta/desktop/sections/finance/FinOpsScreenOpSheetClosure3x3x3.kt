/*
 * Shows the day input for an operation, and the method key decides which kind appears. For "cash"
 * it shows a read-only text field. For any other method it shows an editable date picker bound to
 * dayState.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DDateField
import az.noqta.desktop.ui.kit.DInput
import java.time.LocalDate

/**
 * Bank ops show a date picker; cash ops show a disabled field with
 * today's date.
 */
internal class FinOpsScreenOpSheetClosure3x3x3(
    private val methodState: MutableState<String>,
    private val dayState: MutableState<LocalDate>,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
    if (methodState.value == "cash") {
        // This field shows DDate.today() rather than dayState, and its empty onValue discards any
        // edits. It relies on the method selector having already set dayState to today.
        DInput(
            value = DDate.show(DDate.today()),
            onValue = {},
            modifier = Modifier.width(120.dp),
            enabled = false,
        )
    } else {
        // Each pick is written straight into dayState, and the save closure later formats that
        // value as y-m-d.
        DDateField(dayState.value, 120.dp, onChange = { dayState.value = it })
    }
    }
}
