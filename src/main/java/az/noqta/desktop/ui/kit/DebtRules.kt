/*
 * Small checks for debt features: permission, order eligibility, and payment toast text.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.runtime.internal.StabilityInferred
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.wt

@StabilityInferred(parameters = 1)
object DebtRules {
    fun canDebt(s: Session? = AppState.session): Boolean = s != null && s.can("debt")

    /**
     * Null ids and ids starting with h never qualify.
     */
    fun offerOn(orderId: String?): Boolean = orderId != null && !orderId.startsWith("h")

    /**
     * A null balance is formatted as 0.0.
     */
    fun paidToast(g: DebtGuest?, debtNow: Double?): String = wt(
        "debt_paid_ok",
        (g?.label?.let { it + " \u00b7 " } ?: "") + wt("debt_now", moneyAzn(debtNow ?: 0.0))
    )
}
