/*
 * Shows a guest's limit through Mkt.money, or a dash when zero or negative.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable

internal val ComposableSingletonsAccountsScreenKtLambda1482649679x1: @Composable (AccGuest) -> Unit = {
    MktText(if (it.limit > 0) Mkt.money(it.limit) else "—", mono = true)
}
