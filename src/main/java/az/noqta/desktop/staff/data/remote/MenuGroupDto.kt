/*
 * Menu group whose id and name default to 0 and empty.
 */
package az.noqta.desktop.staff.data.remote

data class MenuGroupDto(
    val id: Int = 0,
    val name: String = "",
)
