/*
 * Shows a guest's balanceText in bold with mono set, red when balance is below zero, otherwise
 * green, including zero.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import az.noqta.desktop.ui.kit.NQ

internal val ComposableSingletonsAccountsScreenKtLambda957843568x1: @Composable (AccGuest) -> Unit = {
    MktText(
        it.balanceText,
        tone = if (it.balance < 0) NQ.red else NQ.green, bold = true, mono = true,
    )
}
