package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable

import az.noqta.desktop.sections.Ctx

// Marketing module routes, keyed by section id.
val marketingRoutes: Map<String, @Composable (Ctx) -> Unit> = mapOf(
    "clients" to { ClientsSlice(it) },
    "loyalty" to { BalanceSlice(it, "loyalty") },
    "promo" to { BalanceSlice(it, "promo") },
    "promocodes" to { PromoCodesSlice(it) },
    "giftcards" to { GiftCardsSlice(it) },
    "accounts" to { UsersSlice(it) },
    "mailings" to { MailingsSlice(it) },
    "autodisc" to { AutoDiscSlice(it) },
)
