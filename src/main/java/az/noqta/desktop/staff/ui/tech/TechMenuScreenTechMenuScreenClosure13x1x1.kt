/*
 * Draws the link rows of the tech menu in a column. Each row's click writes a fixed string key
 * into the shared sub-state, and that key decides which sub-screen is shown. Four links always
 * appear. The hub link appears only when the session's canRunHub is true. Title and subtitle are
 * translation keys resolved through tr.
 */
package az.noqta.desktop.staff.ui.tech

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.Session
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.canRunHub

// Links of the tech menu card; each one switches the shown sub-screen.
internal class TechMenuScreenTechMenuScreenClosure13x1x1(private val session: az.noqta.desktop.core.Session, private val subState: MutableState<String>) :
    ComposableBridge1(), @Composable (ColumnScope) -> Unit {
  @androidx.compose.runtime.Composable
  override operator fun invoke(column: ColumnScope) {
    // remember has no keys, so each click lambda is created once and kept across recompositions;
    // it writes through subState, so it stays valid.
    TechLink(tr("tech_printers"), tr("tech_printers_sub"), Icons.Outlined.Print, onClick = remember { { subState.value = "printers" } })
    TechLink(tr("profile_fiscal"), tr("tech_fiscal_sub"), Icons.AutoMirrored.Outlined.ReceiptLong, onClick = remember { { subState.value = "fiscal" } })
    TechLink(tr("desk_dev_title"), tr("desk_dev_sub"), Icons.Outlined.Inbox, onClick = remember { { subState.value = "devices" } })
    // When canRunHub is false this row is not drawn, so "hub" is never set from this menu.
    if (session.canRunHub) TechLink(tr("hub_title"), tr("desk_hub_tech_sub"), Icons.Outlined.Router, onClick = remember { { subState.value = "hub" } })
    // Unlike the hub row, the connect row shows whatever canRunHub is, and sets "hubconnect".
    TechLink(tr("hub_connect_title"), tr("hub_connect_sub"), Icons.Outlined.Wifi, onClick = remember { { subState.value = "hubconnect" } })
  }
}
