/*
 * Holds meal data for one order with its StaffMealEmployeeDto list; problem defaults to null, and
 * every other property defaults to zero or empty.
 */
package az.noqta.desktop.staff.data.remote

data class StaffMealInfoDto(
    val order_id: Int = 0,
    val menu_total: Double = 0.0,
    val cost: Double = 0.0,
    val limit: Double = 0.0,
    val employees: List<StaffMealEmployeeDto> = emptyList(),
    val me: Int = 0,
    val problem: String? = null,
)
