/*
 * Builds a row of pickers and a hint from two caller-owned states: the kind state decides whether
 * the QR picker appears and which hint key is shown, while each picker writes a new RcEdit copy
 * back into the config state. Composables that read these states recompose on each edit.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DPicker

// Card body with the QR and paper-width pickers plus the hint for the selected receipt kind.
internal fun ReceiptsReceiptsScreenClosure4x2x1x1x4(
    kindDelegate: MutableState<String>,
    cfgDelegate: MutableState<RcEdit>,
): @Composable ColumnScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The QR picker exists only for kind "receipt". For other kinds the stored qr value is
        // left unchanged, and the paper picker gets the whole row.
        if (kindDelegate.value == "receipt") {
            // The callback reads cfgDelegate.value when it is called, so each edit copies the
            // newest config rather than the one from composition.
            DPicker(
                label = wt("rc_qr"),
                options =
                    listOf(
                        "receipt" to wt("rc_qr_receipt"),
                        "none" to wt("rc_qr_none"),
                    ),
                value = cfgDelegate.value.qr,
                onChange = remember { { it: String -> cfgDelegate.value = cfgDelegate.value.copy(qr = it) } },
                modifier = Modifier.weight(1f),
            )
        }
        // Paper width is stored as an Int, 80 or 58, and shown as millimetres.
        DPicker(
            label = wt("rc_paper"),
            options = listOf(80 to "80 mm", 58 to "58 mm"),
            value = cfgDelegate.value.paper,
            onChange = remember { { it: Int -> cfgDelegate.value = cfgDelegate.value.copy(paper = it) } },
            modifier = Modifier.weight(1f),
        )
    }
    SetHint(wt(if (kindDelegate.value == "receipt") "rc_receipt_hint" else "rc_precheck_hint"))
}
