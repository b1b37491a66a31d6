package az.noqta.desktop.sections.stock

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/** Every route the Stock group owns. */
val stockRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "stock" to { ctx -> StockScreen(ctx.styxy) },
    "stockmoves" to { ctx -> StockMovesScreen(ctx.styxy) },
    "stockrep" to { ctx -> StockRepScreen(ctx.styxy) },
    "stockcount" to { ctx -> StockCountScreen(ctx.styxy) },
    // Supply-chain routes (Purchase Orders, Transfers, Suppliers).
    "purchase-orders" to { ctx -> PurchaseOrdersScreen(ctx.styxy) },
    "transfers" to { ctx -> TransfersScreen(ctx.styxy) },
    "suppliers" to { ctx -> SuppliersScreen(ctx.styxy) },
)
