package az.noqta.desktop.sections.pos

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx

/**
 * Keys are route names; a name not in this map finds no page here.
 */
val posRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "orders" to { OrdersPage(it) },
    "new-order" to { NewOrderPage(it) },
    "delivery" to { DeliveryPage(it) },
    "reservations" to { ReservationsPage(it) },
    "banquets" to { BanquetsPage(it) },
    "guest" to { GuestOrderPage(it) },
    "hall" to { HallPage(it) },
    "kitchen" to { KitchenPage(it) },
    "cashshift" to { CashShiftPage(it) },
)
