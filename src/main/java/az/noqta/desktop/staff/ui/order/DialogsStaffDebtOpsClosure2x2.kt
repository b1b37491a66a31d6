/*
 * Wraps the repository's debt-guest creation as a suspend function that pairs the created guest
 * with null, or null with the error message.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.ui.kit.DebtGuest

/** Yeni borclu qonaq əlavə et. */
internal class DialogsStaffDebtOpsClosure2x2(
    private val repo: Repository,
) : suspend (String, String) -> Pair<DebtGuest?, String?> {
    /**
     * On success the guest can still be null, with no message, if the response has no guest or
     * toGuest() returns null.
     */
    override suspend fun invoke(name: String, phone: String): Pair<DebtGuest?, String?> =
        when (val r = repo.debtGuestAdd(name, phone)) {
            is ApiResult.Success -> r.data.guest?.toGuest() to null
            is ApiResult.Error -> null to r.message
        }
}
