/*
 * Wraps one employee as a suspendable action that posts their id to the reset endpoint and returns
 * the result.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult

/** Resets the employee's two-factor authentication. */
internal class StaffScreenStaffScreenClosure8x2x1x1(
    private val e: AccEmployee,
) : suspend () -> ApiResult {
    /**
     * Each call sends a new request and passes the ApiResult back unchanged.
     */
    override suspend fun invoke(): ApiResult =
        Api.post("panel/twofa-reset", mapOf("employee_id" to e.id))
}
