/*
 * Renders the customer display settings in a column: a switch bound to CustomerDisplay.enabled,
 * then a warning or a row of screen pills. It reads the passed screen list together with
 * CustomerDisplay's stored screenId, and taps write back through setOn and setScreen.
 */
package az.noqta.desktop.staff.ui.tech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.ui.Pill
import az.noqta.desktop.staff.ui.display.CdScreen
import az.noqta.desktop.staff.ui.display.CustomerDisplay
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.inter

/** Customer display controls: on/off switch and choice of the screen it shows on.
 *  The main screen is listed but cannot be picked. */
@Composable
internal fun ColumnScope.DeviceSettingsCardContent(screensState: MutableState<List<CdScreen>>) {
    // Reading through the delegate ties this composable to the state, so a new screen list
    // recomposes the card.
    val screens by screensState
    DSwitch(tr("desk_cdisp_on"), CustomerDisplay.enabled) { CustomerDisplay.setOn(it) }
    val others = screens.filter { !it.main }
    // This is empty when every listed screen is main, such as a one-monitor setup, so no selector
    // is offered.
    if (others.isEmpty()) {
        Text(
            tr("desk_cdisp_no_second"),
            style = inter(12.5.sp, color = NQ.amberText),
        )
    } else {
        Text(
            tr("desk_cdisp_monitor"),
            style = inter(12.5.sp, FontWeight.Medium, NQ.gray),
        )
        // The highlighted pill is whatever pick returns for the full list and the stored screenId.
        val cur = CustomerDisplay.pick(screens, CustomerDisplay.screenId)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // This loops over all screens, not just others, so the main screen still shows as a
            // disabled pill.
            for (s in screens) {
                val lbl = tr("desk_cdisp_screen", s.index, s.w, s.h) +
                    if (s.main) " ${tr("desk_cdisp_main")}" else ""
                Pill(lbl, s == cur, enabled = !s.main) { CustomerDisplay.setScreen(s.id) }
            }
        }
    }
}
