package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.CashReportDto
import az.noqta.desktop.staff.data.remote.CashStateDto
import az.noqta.desktop.staff.data.remote.OrderReturnResult
import az.noqta.desktop.staff.data.remote.OrderTransferResult

/**
 * Every request goes through call, which wraps the outcome in ApiResult.
 */
class Repository(
    private val api: ApiService = ApiFactory.service,
) {
    /* ── Masa Köçürülməsi & Qaytarma ── */

    suspend fun orderTransfer(id: String, linesJson: String, targetId: String?, table: String?): ApiResult<OrderTransferResult> =
        call { api.orderTransfer(id, linesJson, targetId, table) }

    /**
     * Blank reason key, reason text and approval PIN are sent as null rather than empty strings,
     * so the server sees them as absent; restock travels as "1" or "0".
     */
    suspend fun orderReturn(
        id: String,
        linesJson: String,
        reasonKey: String,
        reason: String,
        restock: Boolean,
        approvePin: String?,
    ): ApiResult<OrderReturnResult> =
        call { api.orderReturn(id, linesJson, reasonKey.ifBlank { null }, reason.ifBlank { null }, if (restock) "1" else "0", approvePin?.ifBlank { null }) }

    /* ── Kassa növbəsi & pul hərəkətləri ── */

    suspend fun cashShiftCurrent(branchId: Int): ApiResult<CashStateDto> =
        call { api.cashShiftCurrent(branchId.toString()) }

    suspend fun cashShiftOpen(branchId: Int, float: String): ApiResult<CashStateDto> =
        call { api.cashShiftOpen(branchId.toString(), float) }

    /**
     * A blank PIN becomes null so the request carries no PIN field instead of an empty one.
     */
    suspend fun cashMove(branchId: Int, kind: String, amount: String, reason: String, pin: String?): ApiResult<CashStateDto> =
        call { api.cashMove(branchId.toString(), kind, amount, reason, pin?.ifBlank { null }) }

    suspend fun cashShiftClose(branchId: Int, counted: String, note: String): ApiResult<CashStateDto> =
        call { api.cashShiftClose(branchId.toString(), counted, note) }

    /**
     * A null shiftId is passed through as null, leaving the choice of shift to the server; branch
     * and shift ids go out as strings.
     */
    suspend fun cashShiftReport(branchId: Int, shiftId: Int?): ApiResult<CashReportDto> =
        call { api.cashShiftReport(branchId.toString(), shiftId?.toString()) }

    suspend fun cashShiftReportSend(branchId: Int, shiftId: Int?): ApiResult<CashReportDto> =
        call { api.cashShiftReportSend(branchId.toString(), shiftId?.toString()) }

}
