package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

// Marketing module routes, keyed by section id. The guest CRM ("clients" to ClientsScreen) joins
// once its guest card's stamp block (ui/loyalty) is built.
val marketingRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "loyalty" to { LoyaltyScreen(it) },
    "promo" to { PromoScreen(it) },
    "promocodes" to { PromoCodesScreen(it) },
    "giftcards" to { GiftCardsScreen(it) },
    "accounts" to { AccountsScreen(it) },
    "mailings" to { MailingsScreen(it) },
    "autodisc" to { AutoDiscScreen(it) },
)
