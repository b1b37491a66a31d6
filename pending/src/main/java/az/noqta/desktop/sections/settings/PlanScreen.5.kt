package az.noqta.desktop.sections.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.PlanInfo
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

// OtherPlansCard: the card listing the tiers the user can still
// upgrade to. The first (next) tier gets the thicker teal border;
// others a plain one.
@Composable
private fun OtherPlansCard(info: PlanInfo, ops: PlanOps) {
    DCard(Modifier.fillMaxWidth(), 22.dp, wt("plan_others")) {
        Text(wt("plan_upgrade_note"), style = inter(13.sp, color = NQ.gray))
        // Equal-height cards: IntrinsicSize.Max makes every tier column as
        // tall as the tallest one; a weighted spacer pins the upgrade
        // button to the column end.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // List order matters: index 0 is taken as the next tier and gets the emphasized border
            // and primary button. An empty list leaves only the note and the compare link.
            for ((i, t) in info.higherTiers.withIndex()) {
                val next = i == 0
                val border = if (next) NQ.tealDark else NQ.border
                val bw = if (next) 2.dp else 1.dp
                // Equal weights split the row width evenly among tiers. fillMaxHeight is what
                // picks up the tallest column's height.
                Column(Modifier.weight(1f).fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .border(bw, border, RoundedCornerShape(12.dp))
                    .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The name takes the leftover width, which keeps the price and per-month
                        // label flush right.
                        Text(t.name, Modifier.weight(1f), style = inter(19.sp, FontWeight.Bold, NQ.black))
                        // The price is shown as given, with only the currency sign appended.
                        Text(t.price + " ₼", style = inter(17.sp, FontWeight.Bold, NQ.black))
                        Spacer(Modifier.width(4.dp))
                        Text(wt("plan_per_month"), style = inter(13.sp, color = NQ.gray))
                    }
                    // Blank tagline or plus text is skipped entirely, so spacedBy adds no empty
                    // gap for it.
                    if (t.tagline.isNotBlank()) Text(t.tagline, style = inter(14.sp, color = NQ.gray))
                    if (t.plus.isNotBlank()) PlanLine(t.plus, bold = true)
                    for (f in t.features) PlanLine(f)
                    PlanLine(wt("plan_ai", planNum(t.aiChats)))
                    Spacer(Modifier.weight(1f))  // button pinned to the equalized column end
                    // A null link drops the button, but the weighted spacer stays, so the column
                    // still fills the shared height.
                    info.upgradeLink(t.name)?.let { link ->
                        DButton(
                            wt("plan_upgrade_btn", t.name),
                            kind = if (next) BtnKind.Primary else BtnKind.Secondary,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { ops.open(link) },
                        )
                    }
                }
            }
        }
        // The compare link appears only when a URL is present.
        info.compareUrl?.let { url ->
            Text(
                wt("plan_compare") + " ↗",
                Modifier.clickable { ops.open(url) }.pointerHoverIcon(PointerIcon.Hand).padding(vertical = 4.dp),
                style = inter(14.sp, FontWeight.Medium, NQ.tealText),
            )
        }
    }
}
