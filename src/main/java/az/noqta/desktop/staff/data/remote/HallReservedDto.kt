/*
 * One reservation entry; every field has a default, so any field can be left out when it is built.
 */
package az.noqta.desktop.staff.data.remote

data class HallReservedDto(
    val id: Int = 0,
    val at: String = "",
    val guests: Int = 0,
    val name: String = "",
    val status: String = "",
    val soon: Boolean = false,
)
