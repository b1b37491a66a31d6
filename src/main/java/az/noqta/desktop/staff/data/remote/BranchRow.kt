/*
 * Holds one branch's revenue, profit, labor cost, order count and average check; the title may be
 * null.
 */
package az.noqta.desktop.staff.data.remote

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class BranchRow(
    val id: Int,
    val title: String?,
    val revenue: Double,
    val profit: Double,
    val labor_cost: Double,
    val orders: Int,
    val avg_check: Double
)
