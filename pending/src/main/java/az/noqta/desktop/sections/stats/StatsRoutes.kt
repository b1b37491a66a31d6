package az.noqta.desktop.sections.stats

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/** Stats section screens by route key. */
val statsRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "overview" to { _ -> OverviewScreen() },
    "analytics" to { _ -> AnalyticsScreen() },
    "orders-all" to { _ -> OrdersAllScreen() },
    "cancels" to { _ -> CancelsScreen() },
    "tips" to { _ -> TipsScreen() },
    "kitchenrep" to { c -> KitchenrepScreen(c.it) },
    "abcxyz" to { c -> AbcXyzScreen(c.it) },
    "staffkpi" to { c -> StaffKpiScreen(c.it) },

    "salesrep" to { _ -> SalesScreen() },
    "foodcost" to { _ -> FoodCostScreen() },
    "guestrep" to { _ -> GuestrepScreen() },
    "discounts" to { _ -> DiscountsScreen() },
    "reviews" to { _ -> ReviewsScreen() },
)
