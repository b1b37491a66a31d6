/*
 * Loads staff-meal accounting for one order into shared Compose state, running as a suspend block
 * that ignores its scope. Success fills the info and error states and may seed the employee pick,
 * while failure sets only the error message.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.runtime.MutableState

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.staff.data.remote.StaffMealInfoDto

import kotlinx.coroutines.CoroutineScope

/** Staff-meal accounting fetch; skipped once the info is loaded. */
internal class DialogsPayDialogClosure11x17x1(
    private val repo: Repository,
    private val staffMealOrderId: String,
    private val staffInfo: MutableState<StaffMealInfoDto?>,
    private val staffError: MutableState<String?>,
    private val staffPick: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Once info is set, the block returns before any request. After an error, info stays null,
        // so the next run fetches again.
        if (staffInfo.value != null) return
        when (val r = repo.staffMealInfo(staffMealOrderId)) {
            is ApiResult.Success -> {
                staffInfo.value = r.data
                // The problem field replaces any earlier error message.
                staffError.value = r.data.problem
                // Only a pick of 0 is replaced by the server's me id, so an employee the user
                // already chose is kept.
                if (staffPick.value == 0) staffPick.value = r.data.me
            }
            is ApiResult.Error -> staffError.value = r.message
        }
    }
}
