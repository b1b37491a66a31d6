/*
 * Pairs a required integer employee id with a required has_login flag.
 */
package az.noqta.desktop.staff.data.remote

data class EmployeeLoginResult(
    val id: Int,
    val has_login: Boolean,
)
