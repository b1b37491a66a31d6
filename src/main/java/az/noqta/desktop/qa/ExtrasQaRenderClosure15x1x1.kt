/*
 * Wraps one fixed hall in a success result, so every call yields the same hall without suspending.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.HallInfoDto

internal class ExtrasQaRenderClosure15x1x1(
    private val hall: HallInfoDto
) : suspend () -> ApiResult<HallInfoDto> {
    override suspend fun invoke(): ApiResult<HallInfoDto> =
        ApiResult.Success(hall)
}
