/*
 * Answers every call with a success holding an OrderWaiterResult built with no arguments.
 */
package az.noqta.desktop.qa

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.remote.OrderWaiterResult

internal class ExtrasQaRenderClosure15x2x1 : suspend (String, Int) -> ApiResult<OrderWaiterResult> {
    /**
     * Both parameters are ignored, and nothing here suspends.
     */
    override suspend fun invoke(
        text: String,
        number: Int
    ): ApiResult<OrderWaiterResult> =
        ApiResult.Success(
            OrderWaiterResult()
        )
}
