/*
 * Holds a nullable name with a required revenue amount and order count.
 */
package az.noqta.desktop.staff.data.remote

data class EmployeeRevenueRow(
    val name: String?,
    val revenue: Double,
    val orders: Int,
)
