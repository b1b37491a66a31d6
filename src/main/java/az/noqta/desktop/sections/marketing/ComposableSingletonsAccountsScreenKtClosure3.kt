/*
 * Shows an AccGuest's name in bold, or a dash when blank.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable

internal val ComposableSingletonsAccountsScreenKtClosure3: @Composable (AccGuest) -> Unit = {
    MktText(it.name.ifBlank { "—" }, bold = true)
}
