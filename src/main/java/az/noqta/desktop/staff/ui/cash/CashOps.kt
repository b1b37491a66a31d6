/*
 * Bundles the cash-register actions as suspend function values, so callers run them without
 * knowing where the results come from. The live factory fixes one branch id into every lambda and
 * routes each call to the matching shared repository method. Each call returns that method's
 * ApiResult unchanged.
 */
package az.noqta.desktop.staff.ui.cash

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.remote.CashReportDto
import az.noqta.desktop.staff.data.remote.CashStateDto

/** Kassa əməliyyatları üçün suspend funksiyalar toplusu. */
class CashOps(
    val current: suspend () -> ApiResult<CashStateDto>,
    val open: suspend (amount: String) -> ApiResult<CashStateDto>,
    val move: suspend (kind: String, amount: String, reason: String, pin: String) -> ApiResult<CashStateDto>,
    /** Smeni verilən kodla bağlayır. */
    val close: suspend (code: String) -> ApiResult<CashStateDto>,
    /** Verilən id üçün smen hesabatı. */
    val report: suspend (id: Int) -> ApiResult<CashReportDto>,
    /** Verilən id üçün smen hesabatını göndərir. */
    val send: suspend (id: Int) -> ApiResult<CashReportDto>,
) {
    companion object {
        /** Canlı [StaffNet] [Repository]-yə bağlanmış [CashOps] qurur. */
        fun live(branchId: Int): CashOps {
            // The repository is read once, when live is called, so every lambda in this instance
            // uses that same repository.
            val repo = StaffNet.repository
            // Each lambda puts branchId first, then forwards its own arguments in order. None of
            // them catches errors or changes the result.
            return CashOps(
                current = { repo.cashShiftCurrent(branchId) },
                open = { amount -> repo.cashShiftOpen(branchId, amount) },
                move = { kind, amount, reason, pin ->
                    repo.cashMove(branchId, kind, amount, reason, pin)
                },
                close = { code -> repo.cashShiftClose(branchId, code, "") },
                report = { id -> repo.cashShiftReport(branchId, id) },
                send = { id -> repo.cashShiftReportSend(branchId, id) },
            )
        }
    }
}
