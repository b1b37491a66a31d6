package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import java.time.LocalDate

// Sheet for adding a payroll adjustment for one employee; keeps the form state and builds its content.
@Composable
private fun AdjustSheet(employees: List<FinEmployee>, defaultDay: LocalDate, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts on the first employee's id; with an empty list it is 0, which keeps confirm disabled
    // until an id above 0 is picked.
    val employee = remember { mutableStateOf(employees.firstOrNull()?.id ?: 0) }
    val kind = remember { mutableStateOf("bonus") }
    // Kept as raw text from a decimal field; it is not parsed here, so an empty or malformed
    // amount reaches the save step unchanged.
    val amount = remember { mutableStateOf("") }
    // Seeded from defaultDay only on first composition; a later defaultDay does not reset a day
    // already shown.
    val day = remember { mutableStateOf(defaultDay) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    DSheet(
        title = wt("pr_adjust_add"),
        onCancel = remember(onDone) { { onDone(false) } },
        onConfirm = remember(scope, onDone) {
            {
                // The field states are passed as holders rather than values, so the save reads
                // whatever the form holds at tap time and can set busy and error itself.
                saveAdjustment(
                    scope = scope,
                    busy = busy,
                    error = error,
                    onDone = onDone,
                    employee = employee,
                    kind = kind,
                    amount = amount,
                    day = day,
                    note = note
                )
            }
        },
        confirmLabel = wt("ts_save"),
        width = 520.dp,
        confirmBusy = busy.value,
        confirmEnabled = employee.value > 0,
        error = error.value
    ) {
        DPicker(
            label = wt("timesheet_col_employee"),
            options = employees.map { it.id to it.name },
            value = employee.value,
            onValueChange = { employee.value = it },
            modifier = Modifier.fillMaxWidth()
        )
        // Bottom alignment lines up the labeled pickers with the amount field's input row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            FinLabeled(label = wt("pr_adjust_kind")) {
                PayrollScreenAdjustSheetClosure3x3x1(kind)
            }
            DField(
                label = wt("pr_amount"),
                value = amount.value,
                onValueChange = { amount.value = it },
                modifier = Modifier.width(130.dp),
                placeholder = "0.00",
                decimal = true
            )
            FinLabeled(label = wt("pr_day")) {
                PayrollScreenAdjustSheetClosure3x3x3(day)
            }
        }
        // The reason is capped at 200 characters.
        DField(
            label = wt("pr_mark_reason"),
            value = note.value,
            onValueChange = { note.value = it.take(200) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}
