/*
 * Wraps a nullable list of DebtGuestDto as guests, which is null unless one is supplied.
 */
package az.noqta.desktop.staff.data.remote

data class DebtGuestsResult(val guests: List<DebtGuestDto>? = null)
