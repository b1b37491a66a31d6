/*
 * Returns whatever the given success factory yields on each call, so the cash state depends only
 * on it.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashStateDto

internal class ExtrasQaShiftOpsClosure3(
    private val ok: () -> ApiResult.Success<CashStateDto>
) : suspend (String, String, String, String) -> ApiResult<CashStateDto> {
    /**
     * All four strings are ignored.
     */
    override suspend fun invoke(
        first: String,
        second: String,
        third: String,
        fourth: String
    ): ApiResult<CashStateDto> =
        ok()
}
