/*
 * Builds a shift request from the sheet's state holders, posts it to panel/shift-create, then
 * clears busy and reports the outcome. Success shows a toast and calls onDone(true); failure
 * stores a message in errorState.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.Toast
import java.time.LocalDate
import java.time.LocalTime

internal suspend fun shiftCreateTask(
    branchId: Int,
    onDone: (Boolean) -> Unit,
    employee: MutableState<Int>,
    date: MutableState<LocalDate>,
    start: MutableState<LocalTime>,
    end: MutableState<LocalTime>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // Times are sent as zero-padded hour and minute with seconds dropped, so 9:05:30 becomes
    // "09:05"; the date goes through DDate.ymd.
    val body = mapOf(
        "branch_id" to branchId,
        "employee_id" to shiftSheetEmployee(employee),
        "date" to DDate.ymd(shiftSheetDate(date)),
        "start_time" to "%02d:%02d".format(shiftSheetStart(start).hour, shiftSheetStart(start).minute),
        "end_time" to "%02d:%02d".format(shiftSheetEnd(end).hour, shiftSheetEnd(end).minute),
        "note" to shiftSheetNote(note),
    )
    val r = Api.post("panel/shift-create", body)
    // Busy is cleared before branching so both outcomes release it; this function never sets it to
    // true.
    setShiftBusy(busy, false)
    when (r) {
        is ApiResult.Ok -> { Toast.show(wt("shift_added")); onDone(true) }
        is ApiResult.Err -> {
            val m = r.message
            // A blank server message falls back to the localized shift_add_failed text; onDone is
            // not called on failure.
            setShiftError(errorState, if (m.isBlank()) wt("shift_add_failed") else m)
        }
    }
}
