/*
 * Returns a success wrapping the same stored cash report on every call, whatever count is passed.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashReportDto

internal class ExtrasQaShiftOpsClosure5(
    private val rep: CashReportDto
) : suspend (Int) -> ApiResult<CashReportDto> {
    override suspend fun invoke(
        count: Int
    ): ApiResult<CashReportDto> =
        ApiResult.Success(rep)
}
