/*
 * Pairs an optional StaffMealEmployeeDto split with a balance that defaults to zero.
 */
package az.noqta.desktop.staff.data.remote

data class StaffMealCloseDto(
    val split: StaffMealEmployeeDto? = null,
    val balance: Double = 0.0,
)
