/*
 * Holds one cash report and hands it back in a new success result, ignoring the integer argument.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashReportDto

internal class ExtrasQaShiftOpsClosure6(
    private val rep: CashReportDto
) : suspend (Int) -> ApiResult<CashReportDto> {
    override suspend fun invoke(
        count: Int
    ): ApiResult<CashReportDto> =
        ApiResult.Success(rep)
}
