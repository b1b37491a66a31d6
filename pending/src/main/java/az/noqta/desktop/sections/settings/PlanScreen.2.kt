package az.noqta.desktop.sections.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.PlanInfo
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.AppIcons
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
private fun CurrentPlanCard(info: PlanInfo) {
    DCard(Modifier.fillMaxWidth(), radius = 22.dp) {
        // Badge + name + price row
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(NQ.teal50)
                .border(1.dp, NQ.teal100, RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    wt("plan_current").uppercase(),
                    style = inter(11.5.sp, FontWeight.Bold, NQ.tealText).copy(letterSpacing = 0.8.sp),
                )
                Text(info.name, style = inter(30.sp, FontWeight.Bold, NQ.black))
                // Levels are 1-based while tiers is 0-based. An out-of-range level or a blank
                // tagline leaves the line out.
                info.tiers.getOrNull(info.level - 1)?.tagline?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = inter(14.sp, color = NQ.gray))
                }
            }
            Spacer(Modifier.width(16.dp))
            // A free plan still shows the normal price, struck through. Blank server texts fall
            // back to localized defaults.
            if (info.free) {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "${info.price} ₼ ${wt("plan_per_month")}",
                        style = inter(14.sp, color = NQ.gray).copy(textDecoration = TextDecoration.LineThrough),
                    )
                    Text(
                        info.freeText.ifBlank { wt("plan_free") },
                        style = inter(26.sp, FontWeight.Bold, NQ.tealText),
                    )
                    Text(
                        info.freeSave.ifBlank { wt("plan_free_save", info.price) },
                        style = inter(12.5.sp, color = NQ.gray),
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("${info.price} ₼", style = inter(26.sp, FontWeight.Bold, NQ.black))
                    Spacer(Modifier.width(6.dp))
                    // The bottom padding lifts the smaller text to sit closer to the baseline of
                    // the larger price.
                    Text(wt("plan_per_month"), style = inter(14.sp, color = NQ.gray), modifier = Modifier.padding(bottom = 3.dp))
                }
            }
        }
        Spacer(Modifier.height(4.dp))

        // Features (left) + not included (right)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(wt("plan_included"), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                info.included.forEach { PlanLine(it) }
                PlanLine(wt("plan_ai", planNum(info.aiChats)))
                Spacer(Modifier.height(6.dp))
                PlanMeter(wt("plan_ai_used", planNum(info.aiUsed), planNum(info.aiMax)), info.aiUsed, info.aiMax)
                // The assist meter only appears when the plan has an assist quota.
                if (info.assistMax > 0) {
                    PlanMeter(wt("plan_assist_used", planNum(info.assistUsed), planNum(info.assistMax)), info.assistUsed, info.assistMax)
                }
            }
            // When nothing is excluded, the right column is dropped and the left column takes the
            // full row width.
            if (info.notIncluded.isNotEmpty()) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(wt("plan_not_included", info.name), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
                    info.notIncluded.forEach { PlanLine(it, off = true) }
                }
            }
        }
    }
}

/**
 * Groups digits in threes from the right with a space, e.g. 1234567 becomes "1 234 567" and 950
 * stays "950". No space goes before the first digit because of the i > 0 check.
 */
fun planNum(n: Int): String {
    val s = n.toString(); val sb = StringBuilder(); var c = 0
    for (i in s.indices.reversed()) { sb.insert(0, s[i]); c++; if (c % 3 == 0 && i > 0) sb.insert(0, ' ') }
    return sb.toString()
}

@Composable
private fun PlanLine(text: String, off: Boolean = false, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        if (off) Text("—", style = inter(13.5.sp, color = NQ.grayLight), modifier = Modifier.padding(top = 1.dp))
        else Icon(AppIcons.Check, null, tint = NQ.teal, modifier = Modifier.size(15.dp).padding(top = 2.dp))
        Text(text, style = inter(13.sp, if (bold) FontWeight.SemiBold else FontWeight.Medium, if (off) NQ.gray else NQ.black))
    }
}

@Composable
private fun PlanMeter(label: String, used: Int, max: Int) {
    // A non-positive max gives 0% so there is no division by zero. Converting to Double avoids
    // integer division, e.g. 37 of 120 gives 30. The clamp keeps the bar inside its track, so 150
    // of 100 is drawn as 100.
    val pct = if (max <= 0) 0 else ((used.toDouble() / max) * 100).toInt().coerceIn(0, 100)
    // The bar turns red once the quota is reached, not only when it is exceeded. A plan with no
    // quota never does.
    val over = max > 0 && used >= max
    Column(Modifier.fillMaxWidth().padding(start = 22.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, style = inter(11.5.sp, FontWeight.Medium, NQ.gray))
        Box(Modifier.fillMaxWidth(0.75f).height(5.dp).clip(RoundedCornerShape(999.dp)).background(NQ.grayBg2)) {
            // The fill width is a share of the track, which is 75% of the column.
            Box(Modifier.fillMaxWidth(pct / 100f).fillMaxHeight().background(if (over) Color(0xFFEF4444) else NQ.teal))
        }
    }
}
