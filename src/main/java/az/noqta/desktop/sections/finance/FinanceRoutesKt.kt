@file:JvmName("FinanceRoutesKt")

package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/**
 * Maps route keys to pages; each lambda passes its Ctx on. Lookup of an absent key returns
 * null, so callers must handle unknown routes.
 */
val financeRoutes = mapOf<String, @Composable (Ctx) -> Unit>(
    "pnl"     to { ctx -> PnlScreen(ctx) },
    "finops"  to FinOpsRoute,
    "acc1c"   to { ctx -> Acc1cScreen(ctx) },
    "shifts"  to { ctx -> TimesheetScreen(ctx) },
    "payroll" to { ctx -> PayrollScreen(ctx) },
    "payment" to PaymentRoute,
    "fiscal"  to FiscalRoute,
)
