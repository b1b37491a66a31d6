/*
 * Holds one employee's meal figures; every property has a default, so a no-argument constructor
 * exists.
 */
package az.noqta.desktop.staff.data.remote

data class StaffMealEmployeeDto(
    val id: Int = 0,
    val name: String = "",
    val cost: Double = 0.0,
    val free: Double = 0.0,
    val debt: Double = 0.0,
    val eaten: Double = 0.0,
    val limit: Double = 0.0,
)
