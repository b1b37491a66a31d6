/*
 * Runs the given success factory on each call and returns its result; the text argument never
 * reaches it.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashStateDto

internal class ExtrasQaShiftOpsClosure2(
    private val ok: () -> ApiResult.Success<CashStateDto>
) : suspend (String) -> ApiResult<CashStateDto> {
    override suspend fun invoke(
        text: String
    ): ApiResult<CashStateDto> =
        ok()
}
