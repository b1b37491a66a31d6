/*
 * Shows a guest's available amount formatted by Mkt.money, with mono set.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable

internal val ComposableSingletonsAccountsScreenKtLambda2007455790x1: @Composable (AccGuest) -> Unit = {
    MktText(Mkt.money(it.available), mono = true)
}
