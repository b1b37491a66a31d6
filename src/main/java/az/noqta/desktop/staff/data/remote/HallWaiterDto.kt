/*
 * Pairs a waiter id with a name; both have defaults, so either can be left out.
 */
package az.noqta.desktop.staff.data.remote

data class HallWaiterDto(
    val id: Int = 0,
    val name: String = "",
)
