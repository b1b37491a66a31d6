/*
 * Prints a shift report, then stores a status message paired with an error flag. The busy flag is
 * cleared only after the status has been written.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.remote.CashReportDto
import kotlinx.coroutines.CoroutineScope

/** Növbə hesabatını çap et + statusu yaz. */
internal class CashShiftScreenShiftReportDialogClosure3x1x1x1(
    private val r: CashReportDto,
    private val status: MutableState<Pair<String, Boolean>?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val out = ShiftReportPrint.print(r)
        status.value =
            when {
                // The no-printer case is checked first. So an outcome with zero printers shows the
                // no-printer message whatever ok holds.
                out.printers == 0 -> tr("precheck_no_printer") to true
                out.ok -> tr("cash_rep_printed") to false
                else -> tr("print_failed_title") to true
            }
        busy.value = false
    }
}
