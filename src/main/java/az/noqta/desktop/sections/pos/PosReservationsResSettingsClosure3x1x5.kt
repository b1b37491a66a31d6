/*
 * Renders the confirmation part of the reservation settings into a column. Two radios set
 * confirmMode on the shared ResForm. When that mode is "manual", a row adds a timeout number field
 * and a picker for timeoutAction.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DPicker

/** Confirmation mode radios and, for manual mode, the timeout and its action picker. */
internal class PosReservationsResSettingsClosure3x1x5(private val c: ResForm) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // Each radio is selected only when confirmMode equals its exact string, so any other value
        // leaves both unselected and hides the manual row.
        PosRadio(
            c.confirmMode == "auto",
            wt("res_s_confirm_auto"),
            wt("res_s_confirm_auto_hint")
        ) { c.confirmMode = "auto" }
        PosRadio(
            c.confirmMode == "manual",
            wt("res_s_confirm_manual"),
            wt("res_s_confirm_manual_hint")
        ) { c.confirmMode = "manual" }
        // Switching back to auto only hides these controls; nothing here resets confirm_timeout or
        // timeoutAction.
        if (c.confirmMode == "manual") {
            // Bottom alignment lines the field and the picker up along their lower edges, even
            // when their heights differ.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                NumF(c, "confirm_timeout", wt("res_s_timeout"), 200)
                // Each option pairs a stored value with its localized label. timeoutAction holds
                // the value, for example "decline", and the callback writes the chosen value back.
                DPicker(
                    wt("res_s_timeout_action"),
                    listOf(
                        "decline" to wt("res_s_timeout_decline"),
                        "confirm" to wt("res_s_timeout_confirm")
                    ),
                    c.timeoutAction,
                    { c.timeoutAction = it },
                    width = 260.dp
                )
            }
        }
    }
}
