/*
 * Adapts a plain success factory into a suspend function; each invoke runs it once, returning its
 * result.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.CashStateDto

internal class ExtrasQaShiftOpsClosure(
    private val ok: () -> ApiResult.Success<CashStateDto>
) : suspend () -> ApiResult<CashStateDto> {
    override suspend fun invoke(): ApiResult<CashStateDto> =
        ok()
}
