package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.runAction

// ─── Production journal ───────────────────────────────────────────────────

@Composable
private fun JournalItem(
    p: SProduction,
    model: StockModel,
    onConfirm: (SConfirmReq) -> Unit,
) {
    // Cancelled entries are dimmed and show a badge instead of the cancel button.
    val cancelled = p.status == "cancelled"
    val scope = rememberCoroutineScope()
    // Sum consumed quantities per item name, keeping the last seen unit.
    val agg = LinkedHashMap<String, Pair<Double, String>>()
    // Names keep their first-seen order. Example: flour 2 kg then flour 1.5 kg gives flour 3.5 kg.
    // With no consumed entries, the written-off line has nothing after the colon.
    for (c in p.consumed) {
        val prev = agg[c.name]
        agg[c.name] = ((prev?.first ?: 0.0) + c.qty) to c.unit
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(NQ.grayLight.copy(alpha = if (cancelled) 0.5f else 1f)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Empty warehouse or author segments are dropped so no dangling separator appears.
            Text(
                "#${p.id} · ${SF.at(p.created)}" +
                    (if (p.warehouse.isEmpty()) "" else " · ${p.warehouse}") +
                    (if (p.by.isEmpty()) "" else " · ${p.by}"),
                Modifier.weight(1f),
                style = inter(13.sp, FontWeight.SemiBold, if (cancelled) NQ.faint else NQ.black),
            )
            if (cancelled) {
                SBadge("${wt("pr_cancelled")} ${SF.at(p.cancelledAt)}", STone.muted)
            } else {
                // Keyed on p and model so the click handler never acts on an earlier production or
                // model.
                DButton(wt("pr_cancel"), Icons.AutoMirrored.Outlined.Undo, onClick = remember(onConfirm, scope, p, model) { {
                    // Cancelling runs only after the user accepts the danger-styled confirmation.
                    onConfirm(SConfirmReq(wt("pr_cancel"), wt("pr_cancel_confirm"), wt("pr_cancel"), danger = true) {
                        // cancelResult receives the outcome whether or not the request succeeded.
                        runAction(scope, wt("pr_cancelled"), { cancelProductionRequest(p) }) { ok ->
                            cancelResult(scope, model, ok)
                        }
                    })
                } })
            }
        }
        Text(p.items.joinToString(" · ", transform = remember { { it: SProdItem -> itemLabel(it) } }), style = inter(12.sp, color = NQ.text2))
        Text(
            "${wt("pr_written_off")}: ${agg.entries.joinToString(", ", transform = remember { { entryLabel(it) } })}",
            style = inter(12.sp, color = NQ.gray),
        )
    }
}
