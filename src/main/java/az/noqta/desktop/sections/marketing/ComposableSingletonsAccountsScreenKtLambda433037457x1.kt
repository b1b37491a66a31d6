/*
 * Shows a guest's phone number as formatted by AzPhone.pretty.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable

internal val ComposableSingletonsAccountsScreenKtLambda433037457x1: @Composable (AccGuest) -> Unit = {
    MktText(AzPhone.pretty(it.phone))
}
