package az.noqta.desktop.sections.finance

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime

// Reads and writes of the shift sheet's form state, shared by its field and save pieces.
internal fun shiftSheetEmployee(s: MutableState<Int>): Int = s.value
internal fun shiftSheetDate(s: MutableState<LocalDate>): LocalDate = s.value
internal fun shiftSheetStart(s: MutableState<LocalTime>): LocalTime = s.value
internal fun shiftSheetEnd(s: MutableState<LocalTime>): LocalTime = s.value
internal fun shiftSheetNote(s: MutableState<String>): String = s.value
internal fun setShiftBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setShiftError(s: MutableState<String?>, v: String) { s.value = v }
internal fun setShiftDate(s: MutableState<LocalDate>, v: LocalDate) { s.value = v }
internal fun setShiftStart(s: MutableState<LocalTime>, v: LocalTime) { s.value = v }
internal fun setShiftEnd(s: MutableState<LocalTime>, v: LocalTime) { s.value = v }
