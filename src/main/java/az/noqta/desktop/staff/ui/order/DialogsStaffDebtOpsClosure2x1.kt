/*
 * Wraps the repository's debt-guest search as a suspend function that yields either the guest list
 * with a null message, or null with the error message.
 */
package az.noqta.desktop.staff.ui.order

import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.Repository
import az.noqta.desktop.ui.kit.DebtGuest

/** Borclu qonaqların axtarışı. */
internal class DialogsStaffDebtOpsClosure2x1(
    private val repo: Repository,
) : suspend (String) -> Pair<List<DebtGuest>?, String?> {
    /**
     * A null guests field gives an empty list, and entries whose toGuest() returns null are
     * dropped.
     */
    override suspend fun invoke(q: String): Pair<List<DebtGuest>?, String?> =
        when (val r = repo.debtGuests(q)) {
            is ApiResult.Success -> r.data.guests.orEmpty().mapNotNull { it.toGuest() } to null
            is ApiResult.Error -> null to r.message
        }
}
