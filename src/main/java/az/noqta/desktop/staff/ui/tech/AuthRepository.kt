package az.noqta.desktop.staff.ui.tech

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet

/** The tech menu's PIN, checked by the back end for the branch. */
internal object AuthRepository {
    suspend fun verifyManagerPin(branchId: Int, pin: String): Boolean =
        (StaffNet.repository.techPinCheck(pin, branchId) as? ApiResult.Success)?.data?.ok == true
}
