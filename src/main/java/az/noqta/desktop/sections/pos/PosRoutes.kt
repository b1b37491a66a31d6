/*
 * Maps each point-of-sale route name to the composable screen that draws it, handing the screen's
 * Ctx straight through.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.Composable
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.StaffScreens

/**
 * A lookup with a name missing from this map returns null, so callers must handle unknown routes.
 */
val posRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "orders" to { OrdersScreen(it) },
    "new-order" to { NewOrderScreen(it) },
    "delivery" to { DeliveryScreen(it) },
    "reservations" to { ReservationsScreen(it) },
    "banquets" to { BanquetsScreen(it) },
    "guest" to { GuestVisitScreen(it) },
    "hall" to { StaffScreens.Hall(it) },
    "kitchen" to { StaffScreens.Kitchen(it) },
    "cashshift" to { StaffScreens.CashShift(it) },
)
