package az.noqta.desktop.sections.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.PlanDevice
import az.noqta.desktop.core.PlanDevices
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.launch

/**
 * Shows POS and KDS devices side by side, each with a used / limit count, and lets any device be
 * released after confirmation.
 */
@Composable
private fun DevicesCard(pos: PlanDevices, kds: PlanDevices, ops: PlanOps, onChanged: () -> Unit) {
    // Coroutines launched here are cancelled if the card leaves composition.
    val scope = rememberCoroutineScope()
    // Device waiting for the release confirmation dialog
    val ask = remember { mutableStateOf<PlanDevice?>(null) }
    // Id of the device whose release is in progress
    val busy = remember { mutableStateOf<Int?>(null) }
    DCard(modifier = Modifier.fillMaxWidth(), pad = 22.dp, title = wt("plan_devices_h")) {
        Text(wt("plan_devices_lead"), style = inter(13.sp, color = NQ.gray))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // kind picks the keys plan_dev_pos / plan_dev_kds for each column's heading.
            listOf("pos" to pos, "kds" to kds).forEach { (kind, d) ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        Text(wt("plan_dev_$kind"), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                        // The count turns orange once the list reaches a positive limit, e.g. "3 /
                        // 3". "2 / 3" stays gray, and a limit of 0 is never highlighted.
                        Text(
                            "${d.list.size} / ${d.limit}",
                            style = inter(13.sp, FontWeight.Medium,
                                if (d.limit > 0 && d.list.size >= d.limit) NQ.orangeDark else NQ.gray),
                        )
                    }
                    if (d.list.isEmpty()) Text(wt("plan_dev_none"), style = inter(13.sp, color = NQ.faint))
                    d.list.forEach { dev ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.dp, NQ.border, RoundedCornerShape(10.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(dev.label, style = inter(13.5.sp, FontWeight.SemiBold, NQ.black))
                                // The last-seen line is omitted when the value is blank.
                                if (dev.lastSeen.isNotBlank()) {
                                    Text(wt("plan_dev_seen", dev.lastSeen),
                                        style = inter(12.sp, color = NQ.gray))
                                }
                            }
                            androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
                            // Only the row whose id equals busy shows loading. Clicking opens the
                            // confirmation instead of releasing straight away.
                            DButton(wt("plan_dev_release"), loading = busy.value == dev.id,
                                onClick = { ask.value = dev })
                        }
                    }
                }
            }
        }
    }

    // The dialog is shown while ask holds a device. Dismissing clears it without releasing.
    ask.value?.let { dev ->
        DConfirm(
            title = wt("plan_dev_release"),
            text = wt("plan_dev_release_confirm") + "\n\n" + dev.label,
            confirmLabel = wt("plan_dev_release"),
            danger = true,
            onDismiss = { ask.value = null },
            onConfirm = {
                busy.value = dev.id
                scope.launch {
                    // The dialog stays open and the row keeps its loading state until
                    // deviceRelease returns. onChanged runs only after that.
                    ops.deviceRelease(dev.id)
                    busy.value = null
                    ask.value = null
                    onChanged()
                }
            },
        )
    }
}
