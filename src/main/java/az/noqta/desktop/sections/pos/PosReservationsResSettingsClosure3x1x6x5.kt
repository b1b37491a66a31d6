/*
 * Draws seven localized weekday checkboxes in a flow row, each checked when its day number is in
 * the form's payDays.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCheck

/** The weekday checkboxes (days 1 to 7) for the pay days. */
internal class PosReservationsResSettingsClosure3x1x6x5(private val c: ResForm) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(p1: FlowRowScope) {
        // The range 1 until 8 yields days 1 through 7, matching the label keys res_day_1 to
        // res_day_7.
        for (d in 1 until 8) {
            // Toggling assigns a new collection with d added or removed, rather than changing
            // payDays in place.
            DCheck(
                wt("res_day_$d"),
                c.payDays.contains(d),
                { on -> c.payDays = if (on) c.payDays + d else c.payDays - d }
            )
        }
    }
}
