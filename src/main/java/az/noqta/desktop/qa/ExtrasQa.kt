package az.noqta.desktop.qa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashReportDto
import az.noqta.desktop.staff.data.remote.CashStateDto
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.HallWaiterDto
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.staff.ui.cash.CashOps
import az.noqta.desktop.staff.ui.cash.ShiftReportDialog
import az.noqta.desktop.staff.ui.display.CdLine
import az.noqta.desktop.staff.ui.display.CdOrder
import az.noqta.desktop.staff.ui.display.CustomerDisplayContent
import az.noqta.desktop.staff.ui.order.WaiterHandDialog
import az.noqta.desktop.staff.ui.order.WaiterOps
import az.noqta.desktop.terminal.TermConf

/**
 * The terminal render's extra sections: staff bars and dialogs drawn from fixed sample data, with
 * operations that answer success without the network.
 */
internal object ExtrasQa {
    private val hall = HallInfoDto(waiters = listOf(HallWaiterDto(7, "Aysel"), HallWaiterDto(8, "Murad")), me = 7, can_assign = true)

    private fun shiftOps(rep: CashReportDto): CashOps {
        val ok = { ApiResult.Success(CashStateDto()) }
        return CashOps(ExtrasQaShiftOpsClosure(ok), ExtrasQaShiftOpsClosure2(ok), ExtrasQaShiftOpsClosure3(ok),
            ExtrasQaShiftOpsClosure4(ok), ExtrasQaShiftOpsClosure5(rep), ExtrasQaShiftOpsClosure6(rep))
    }

    private fun report(employees: Boolean) = CashReportDto(
        id = 1, title = "#1", rows = listOf(listOf("Nağd", "120.00"), listOf("Kart", "80.00")), total = 200.0, cash = 120.0, card = 80.0,
        employees_title = if (employees) "Aysel / Murad" else null,
        employees = if (employees) listOf(listOf("Aysel", "120.00"), listOf("Murad", "80.00")) else null,
    )

    private val order = CdOrder("#12 · Zal 1", listOf(CdLine("Çay", 2, 4.0), CdLine("Plov", 1, 12.5)),
        discount = 1.65, serviceLabel = "10%", service = 1.49, total = 16.34)

    /** waiter-hand, topbar-hand, topbar-take, shift-report, shift-emp, shift-emp-narrow, cdisp and cdisp-small; any other name draws nothing. */
    @Composable
    fun render(sec: String, conf: TermConf) {
        when (sec) {
            "waiter-hand" -> WaiterHandDialog("1", conf.zone, null, hall,
                remember { WaiterOps(ExtrasQaRenderClosure15x1x1(hall), ExtrasQaRenderClosure15x2x1()) }, onDone = {}, onDismiss = {})
            "topbar-hand" -> StaffTopBar(conf.branchTitle, action = `ComposableSingletons$ExtrasQaKt`.`lambda$-1846240834`)
            "topbar-take" -> StaffTopBar(conf.branchTitle, action = `ComposableSingletons$ExtrasQaKt`.`lambda$-1836353049`)
            "shift-report", "shift-emp", "shift-emp-narrow" ->
                ShiftReportDialog(remember(sec) { shiftOps(report(sec != "shift-report")) }, 1, onDismiss = {})
            "cdisp", "cdisp-small" -> CustomerDisplayContent(conf.branchTitle, null, null, order, null)
        }
    }
}
