/*
 * Wraps guest search results as a list, which is empty when none are given.
 */
package az.noqta.desktop.staff.data.remote

data class GuestSearchDto(
    val guests: List<GuestMiniDto> = emptyList(),
)
