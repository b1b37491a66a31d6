/*
 * Pairs the sale and refund FiscalOutcome values; either may be null.
 */
package az.noqta.desktop.staff.data.remote

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class FiscalOrderStatus(
    val sale: FiscalOutcome? = null,
    val refund: FiscalOutcome? = null,
)
