@file:JvmName("FinanceRoutesKt")

package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import az.noqta.desktop.sections.Ctx

/** One of [ComposableSingletonsFinanceRoutes]' lambdas as a route entry. */
private fun route(l: Function3<Ctx, Composer, Int, Unit>): @Composable (Ctx) -> Unit = { ctx -> l(ctx, currentComposer, 0) }

/**
 * Maps route keys to pages; each lambda passes its Ctx on. Lookup of an absent key returns
 * null, so callers must handle unknown routes.
 */
val financeRoutes = mapOf<String, @Composable (Ctx) -> Unit>(
    "pnl"     to route(ComposableSingletonsFinanceRoutes.lambda1429485586),
    "finops"  to route(ComposableSingletonsFinanceRoutes.`lambda-1734695085`),
    "acc1c"   to route(ComposableSingletonsFinanceRoutes.`lambda-603908460`),
    "shifts"  to route(ComposableSingletonsFinanceRoutes.lambda526878165),
    "payroll" to route(ComposableSingletonsFinanceRoutes.lambda1657664790),
    "payment" to route(ComposableSingletonsFinanceRoutes.`lambda-375729256`),
    "fiscal"  to route(ComposableSingletonsFinanceRoutes.`lambda-1506515881`),
)
