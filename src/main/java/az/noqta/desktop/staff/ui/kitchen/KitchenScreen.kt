/*
 * Shows one centered card that points staff to a kitchen page on the web instead of listing orders
 * here. The page link is built once from the optional branch id. The same link feeds the visible
 * label, the open button and the copy button, so all three always agree.
 */
package az.noqta.desktop.staff.ui.kitchen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.IconTile
import az.noqta.desktop.staff.ui.StaffTopBar
import az.noqta.desktop.staff.ui.order.copyToClipboard
import az.noqta.desktop.staff.ui.order.openWeb0
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Kitchen board on desktop: points staff at the web panel's kitchen page,
 * with buttons to open it in the browser or copy its link.
 */
@Composable
fun KitchenScreen(branchId: Int?) {
    // A null branch id gives an empty query and a link with no parameters; branch 7 gives
    // "?branch_id=7" appended to the path.
    val query = branchId?.let { "?branch_id=$it" } ?: ""
    // Changing this value changes what is shown, opened and copied together, since nothing else
    // builds the link.
    val url = "https://venue-panel.example/panel/kitchen$query"

    Column(modifier = Modifier.fillMaxSize().background(NQ.bg)) {
        StaffTopBar(tr("tab_kitchen"))
        Box(
            Modifier.fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 520dp cap keeps the card narrow on wide windows, and the surrounding Box with
            // center alignment places it mid-screen; on narrower windows the card shrinks with the
            // available width.
            DCard(Modifier.widthIn(max = 520.dp)) {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    IconTile(Icons.Outlined.Tv, size = 64.dp)
                    Text(
                        tr("kitchen_web_title"),
                        textAlign = TextAlign.Center,
                        style = inter(20.sp, FontWeight.Bold, NQ.black),
                    )
                    Text(
                        tr("kitchen_web_text"),
                        textAlign = TextAlign.Center,
                        style = inter(14.sp, color = NQ.gray),
                    )
                    Text(
                        url.removePrefix("https://"),
                        style = inter(13.sp, FontWeight.Medium, NQ.tealText),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        DButton(
                            tr("kitchen_web_open"),
                            icon = Icons.Outlined.OpenInBrowser,
                            kind = BtnKind.Primary,
                            onClick = { openWeb0(url) },
                        )
                        DButton(
                            tr("desk_staff_copy_link"),
                            icon = Icons.Outlined.ContentCopy,
                            onClick = { copyToClipboard(url) },
                        )
                    }
                }
            }
        }
    }
}
