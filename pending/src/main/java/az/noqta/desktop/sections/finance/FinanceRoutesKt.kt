@file:JvmName("FinanceRoutesKt")

package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/**
 * Maps route keys to pages; each lambda ignores its Ctx argument. Lookup of an absent key returns
 * null, so callers must handle unknown routes.
 */
val financeRoutes = mapOf<String, @Composable (Ctx) -> Unit>(
    "pnl"     to { _ -> PnlPage() },
    "finops"  to { _ -> FinanceOpsPage() },
    "acc1c"   to { _ -> Acc1CCorePage() },
    "shifts"  to { _ -> CashierShiftsPage() },
    "payroll" to { _ -> PayrollEngine() },
    "payment" to { _ -> PaymentProfilesPage() },
    "fiscal"  to { _ -> FiscalZReportPage() },
)
