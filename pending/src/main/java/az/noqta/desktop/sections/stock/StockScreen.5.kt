package az.noqta.desktop.sections.stock

import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.dSwitchColors
import az.noqta.desktop.ui.kit.inter

@Composable
private fun AutostopCard(model: StockModel) {
    // The card is not drawn at all while the model has no autostop state.
    val autostop = model.autostop ?: return
    // The switch is disabled while a change is in progress, so toggles cannot overlap.
    SCard(wt("autostop_label"), wt("autostop_hint"), trailing = {
        Switch(
            checked = autostop.enabled,
            onCheckedChange = remember(model) { { model.setAutostop(it) } },
            enabled = !model.autostopBusy,
            colors = dSwitchColors(),
        )
    }) {
        if (autostop.enabled) {
            // Only the second and third fields of each stopped entry are shown.
            val text = if (autostop.stopped.isEmpty()) wt("autostop_none")
            else wt("autostop_now") + ": " + autostop.stopped.joinToString(", ") {
                "${it.second} (${wt("autostop_no")} ${it.third})"
            }
            // Gray when nothing is stopped, orange otherwise.
            Text(
                text,
                style = inter(13.sp, color = if (autostop.stopped.isEmpty()) NQ.gray else NQ.orange),
            )
        }
    }
}
