/*
 * Wraps one DebtGuestDto as guest, which is null by default when none is given.
 */
package az.noqta.desktop.staff.data.remote

data class DebtGuestAddResult(val guest: DebtGuestDto? = null)
