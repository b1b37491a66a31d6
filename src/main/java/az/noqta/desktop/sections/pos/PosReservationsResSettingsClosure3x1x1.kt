/*
 * Draws the reservation settings inside a column as a composable function object, with the form
 * and metadata bound when it is built. A switch reads and writes the form's enabled flag. The
 * storefront field of the metadata decides whether a labeled link row or a hint is shown.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.openWeb as openUrl

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

/** Reservation settings section: enable switch, then the storefront link or a hint when there is no site. */
internal class PosReservationsResSettingsClosure3x1x1(
    private val c: ResForm,
    private val m: JsonObject,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(section: ColumnScope) {
        // The change callback writes the new value straight into the bound form object c.
        DSwitch(wt("res_s_enabled"), c.enabled, { c.enabled = it })
        val sf = sn(m, "storefront")
        // When sn returns null, the else branch shows the no-site hint instead of this row.
        if (sf != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(wt("res_s_link"), style = inter(12.5.sp, color = NQ.gray))
            // The same sf string goes to PosLink and, on click, to openUrl, which is openWeb under
            // an import alias.
            PosLink(sf) { openUrl(sf) }
        } else PosHint(wt("res_s_no_site"))
    }
}
