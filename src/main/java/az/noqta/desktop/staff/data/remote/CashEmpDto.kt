/*
 * Holds one employee's orders and takings split by cash, card, online and other payments, with
 * tips and a total; every field defaults to zero or null.
 */
package az.noqta.desktop.staff.data.remote

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class CashEmpDto(
    val name: String? = null,
    val orders: Int = 0,
    val cash: Double = 0.0,
    val card: Double = 0.0,
    val online: Double = 0.0,
    val other: Double = 0.0,
    val tips: Double = 0.0,
    val total: Double = 0.0
)
