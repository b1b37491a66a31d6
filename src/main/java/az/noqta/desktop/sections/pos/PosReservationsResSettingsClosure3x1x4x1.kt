/*
 * Lays out three numeric fields of the reservation settings in a flow row: minimum guests, maximum
 * guests and online share, each given the same form object and its own key.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.wt

/** Minimum and maximum guest fields and the online share field. */
internal class PosReservationsResSettingsClosure3x1x4x1(private val c: ResForm) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(p1: FlowRowScope) {
        // Each key passed here names the form value the field is tied to.
        NumF(c, "min_guests", wt("res_s_min_guests"), 200)
        NumF(c, "max_guests", wt("res_s_max_guests"), 200)
        NumF(c, "online_share", wt("res_s_share"), 220)
    }
}
