/*
 * Prints a shift report by passing the printer precheck a lambda that renders the report for the
 * paper width given to it.
 */
package az.noqta.desktop.staff.ui.cash

import az.noqta.desktop.staff.data.remote.CashReportDto
import az.noqta.desktop.staff.printing.PrintOutcome
import az.noqta.desktop.staff.printing.PrintService
import az.noqta.desktop.staff.printing.ReceiptRenderer
import kotlin.collections.emptyList

/**
 * Növbə hesabatının çapı: [PrintService.precheck] printer yoxlamasını edir,
 * nəticəni [PrintOutcome] kimi qaytarır.
 */
object ShiftReportPrint {
    /**
     * A missing employee title or list becomes empty, so the renderer always gets non-null
     * arguments.
     */
    suspend fun print(r: CashReportDto): PrintOutcome = PrintService.precheck(
        orderType = null, kind = "shift",
    ) { p ->
        ReceiptRenderer.shiftReport(
            paperMm = p.paperMm,
            title = r.title,
            rows = r.rows,
            empTitle = r.employees_title ?: "",
            employees = r.employees ?: emptyList(),
        )
    }
}
