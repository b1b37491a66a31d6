/*
 * Lays out a dropdown for the slot step, then four NumF fields, each given the form, a key string,
 * a translated label and a number. Only the step is written here directly: picking an option
 * stores its raw value in form.slotStep.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DPicker

// Slot step picker followed by the numeric reservation settings.
internal class PosReservationsResSettingsClosure3x1x3x1(
    private val form: ResForm
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // Each option pairs a stored value, such as "30", with its label, which is "30" followed
        // by the translated minutes word. Only the first element, the bare number string, reaches
        // form.slotStep.
        DPicker(
            label = wt("res_s_step"),
            options = listOf("15", "30", "60").map { it to "$it ${wt("res_min")}" },
            value = form.slotStep,
            onSelect = remember(form) { { v: String -> form.slotStep = v } },
            width = 140.dp
        )
        NumF(
            form,
            "duration",
            wt("res_s_duration"),
            170
        )
        NumF(
            form,
            "buffer",
            wt("res_s_buffer"),
            200
        )
        NumF(
            form,
            "lead_minutes",
            wt("res_s_lead"),
            200
        )
        NumF(
            form,
            "horizon_days",
            wt("res_s_horizon"),
            180
        )
    }
}
