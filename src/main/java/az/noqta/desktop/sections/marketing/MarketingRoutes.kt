package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

// Marketing module routes, keyed by section id.
val marketingRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "clients" to { ClientsScreen(it) },
    "loyalty" to { LoyaltyScreen(it) },
    "promo" to { PromoScreen(it) },
    "promocodes" to { PromoCodesScreen(it) },
    "giftcards" to { GiftCardsScreen(it) },
    "accounts" to { AccountsScreen(it) },
    "mailings" to { MailingsScreen(it) },
    "autodisc" to { AutoDiscScreen(it) },
)
