/*
 * For guests with a pass serial, shows two wallet icons whose clicks call clientsScreenWallet with
 * false or true; otherwise it renders nothing.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import az.noqta.desktop.core.wt

@Composable
internal fun ClientsScreenGuestWalletRow(g: Guest) {
    if (g.passSerial.isNotEmpty()) {
        Row(verticalAlignment = Alignment.Top) {
            MktIcon(Icons.Outlined.PhoneIphone, wt("guest_wallet_link_text")) {
                clientsScreenWallet(g, false)
            }
            // The true flag goes with the Google Wallet label key.
            MktIcon(Icons.Outlined.Wallet, wt("guest_google_wallet_link_text")) {
                clientsScreenWallet(g, true)
            }
        }
    }
}
