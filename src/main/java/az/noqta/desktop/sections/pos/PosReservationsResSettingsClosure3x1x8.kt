/*
 * Shows the SMS reminder switch, the reminder-hours field and, when needed, a warning, all driven
 * by the shared form plus a separate JSON object.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.b
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

/** SMS reminders; shows a notice while SMS delivery is not live. */
internal class PosReservationsResSettingsClosure3x1x8(
    private val form: ResForm,
    private val m: JsonObject,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DSwitch(
            label = wt("res_s_sms"),
            checked = form.sms,
            onChange = { form.sms = it },
        )
        NumF(form, "remind_hours", wt("res_s_remind"), 260)
        // The orange notice appears only when b(m, "sms_live") returns false; the switch and hours
        // field stay usable either way.
        if (!b(m, "sms_live")) {
            Text(
                wt("res_s_sms_stub"),
                style = inter(12.sp, color = NQ.orangeDark),
            )
        }
    }
}
