/*
 * Groups reservations keyed by string with a waiter list; both may be null, and me defaults to
 * zero.
 */
package az.noqta.desktop.staff.data.remote

data class HallInfoDto(
    val reserved: Map<String, HallReservedDto>? = null,
    val waiters: List<HallWaiterDto>? = null,
    val me: Int = 0,
    val can_assign: Boolean = false,
)
