/*
 * Pairs a waiter_eid number with an employee_name string; either argument may be omitted.
 */
package az.noqta.desktop.staff.data.remote

data class OrderWaiterResult(val waiter_eid: Int = 0, val employee_name: String = "")
