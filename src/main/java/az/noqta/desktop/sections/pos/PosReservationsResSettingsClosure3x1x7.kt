/*
 * Lays out five numeric fields for the lateness and no-show settings in a wrapping row; each field
 * reads from and is tied to the one shared form passed in.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt

/** Lateness / no-show operational knobs. */
internal class PosReservationsResSettingsClosure3x1x7(
    private val form: ResForm,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // FlowRow moves fields onto a new line when the width runs out, with 10dp gaps between
        // fields and between lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each call passes the form, a setting key, a translated label and a per-field number;
            // the keys must match what the form uses when it is saved.
            NumF(form, "cancel_free_hours", wt("res_s_free_hours"), 240)
            NumF(form, "late_cancel_keep", wt("res_s_late_keep"), 220)
            NumF(form, "noshow_grace", wt("res_s_grace"), 220)
            NumF(form, "noshow_limit", wt("res_s_noshow_limit"), 320)
            NumF(form, "noshow_deposit", wt("res_s_noshow_deposit"), 200)
        }
    }
}
