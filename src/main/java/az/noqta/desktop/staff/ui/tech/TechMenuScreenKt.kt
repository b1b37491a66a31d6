/*
 * Holds the state logic behind a technician menu's PIN gate and printer settings, reading and
 * writing each piece of Compose state through small private accessors. Typed edits and keypad
 * presses feed one pin state capped at 8 characters and clear the error. "OK" calls submitPin,
 * which checks the PIN for a branch and either calls onUnlocked or shows the error.
 */
package az.noqta.desktop.staff.ui.tech

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.printing.PrinterConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readUnlocked(unlocked: State<Boolean>): Boolean = unlocked.value
private fun writeUnlocked(unlocked: MutableState<Boolean>, value: Boolean) { unlocked.value = value }
private fun readSub(sub: State<String>): String = sub.value
private fun writeSub(sub: MutableState<String>, value: String) { sub.value = value }
private fun readHover(hover: State<Boolean>): Boolean = hover.value

// ── PIN gate ─────────────────────────────────────────────────────────────────

private fun readPin(pin: State<String>): String = pin.value
private fun writePin(pin: MutableState<String>, value: String) { pin.value = value }
private fun readError(error: State<String?>): String? = error.value
private fun writeError(error: MutableState<String?>, value: String?) { error.value = value }
private fun readBusy(busy: State<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun submitPin(
    scope: CoroutineScope,
    pin: MutableState<String>,
    busy: MutableState<Boolean>,
    branchId: Int,
    onUnlocked: () -> Unit,
    error: MutableState<String?>,
) {
    // Pins shorter than 4 characters are ignored, and so is a second submit while busy is true, so
    // only one check runs at a time.
    if (readPin(pin).length < 4 || readBusy(busy)) return
    writeBusy(busy, true)
    scope.launch {
        // The pin is read inside the coroutine, so the check uses whatever value the state holds
        // when the coroutine runs.
        when (val r = StaffNet.repository.techPinCheck(readPin(pin), branchId)) {
            is ApiResult.Success -> onUnlocked()
            is ApiResult.Error -> { writeError(error, r.message); writePin(pin, "") }
        }
        // Busy is cleared after either outcome; on success this happens after onUnlocked has
        // returned.
        writeBusy(busy, false)
    }
}

// Keeps only digits, at most 8 of them.
private fun onPinEdited(pin: MutableState<String>, error: MutableState<String?>, value: String) {
    // For example, "12a34567890" becomes "12345678".
    writePin(pin, value.filter { it.isDigit() }.take(8))
    writeError(error, null)
}

private fun onKeyPressed(
    key: String,
    error: MutableState<String?>,
    pin: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    branchId: Int,
    onUnlocked: () -> Unit,
) {
    // Every key clears the error, including "back" and "OK".
    writeError(error, null)
    when (key) {
        "back" -> writePin(pin, readPin(pin).dropLast(1))
        "OK" -> submitPin(scope, pin, busy, branchId, onUnlocked, error)
        else -> if (readPin(pin).length < 8) writePin(pin, readPin(pin) + key)
    }
}

// ── Printers ──────────────────────────────────────────────────────────────────

private fun readPrinters(printers: State<List<PrinterConfig>>): List<PrinterConfig> = printers.value
/**
 * The printer list, the nullable config being edited and the menu group names follow the same
 * read/write pattern.
 */
private fun writePrinters(printers: MutableState<List<PrinterConfig>>, value: List<PrinterConfig>) { printers.value = value }
private fun readEditing(editing: State<PrinterConfig?>): PrinterConfig? = editing.value
private fun writeEditing(editing: MutableState<PrinterConfig?>, value: PrinterConfig?) { editing.value = value }
private fun readMenuGroups(menuGroups: State<List<String>>): List<String> = menuGroups.value
private fun writeMenuGroups(menuGroups: MutableState<List<String>>, value: List<String>) { menuGroups.value = value }
