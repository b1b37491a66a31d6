package az.noqta.desktop.sections.stats

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/** Stats section screens by route key. */
val statsRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "overview" to { c -> OverviewScreen(c) },
    "analytics" to { c -> AnalyticsScreen(c) },
    "orders-all" to { c -> OrdersAllScreen(c) },
    "cancels" to { c -> CancelsScreen(c) },
    "tips" to { c -> TipsScreen(c) },
    "kitchenrep" to { c -> KitchenScreen(c) },
    "abcxyz" to { c -> AbcXyzScreen(c) },
    "staffkpi" to { c -> KpiScreen(c) },

    "salesrep" to { c -> SalesScreen(c) },
    "foodcost" to { c -> FoodcostScreen(c) },
    "guestrep" to { c -> GuestsScreen(c) },
    "discounts" to { c -> DiscountsScreen(c) },
    "reviews" to { c -> ReviewsScreen(c) },
)
