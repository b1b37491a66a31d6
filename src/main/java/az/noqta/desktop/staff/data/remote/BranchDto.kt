/*
 * Carries a branch's id and title, with address and phone left null when absent.
 */
package az.noqta.desktop.staff.data.remote

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class BranchDto(
    val id: Int,
    val title: String,
    val address: String? = null,
    val phone: String? = null
)
