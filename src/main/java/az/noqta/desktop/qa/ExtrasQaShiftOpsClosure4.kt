/*
 * Takes one string, discards it, and returns the success that the given factory builds on each
 * call.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashStateDto

internal class ExtrasQaShiftOpsClosure4(
    private val ok: () -> ApiResult.Success<CashStateDto>
) : suspend (String) -> ApiResult<CashStateDto> {
    override suspend fun invoke(
        text: String
    ): ApiResult<CashStateDto> =
        ok()
}
