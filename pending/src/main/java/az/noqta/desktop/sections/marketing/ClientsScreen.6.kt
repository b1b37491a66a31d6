/*
 * Provides small form and card controls shared by the client marketing screens, plus a
 * relative-time formatter. The controls hold no state: each takes its text and flags, reports
 * clicks through callbacks and leaves state to the caller. relD turns an ISO instant and a current
 * time in milliseconds into a short label.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import java.time.Instant

// ───────────────────────────────────────────────────────────────────────────
//  Shared form controls
// ───────────────────────────────────────────────────────────────────────────
@Composable
internal fun FieldLabel(s: String) = Text(s, style = inter(13.sp, FontWeight.Medium), color = NQ.black)

@Composable
internal fun Req() = Text("*", style = inter(13.sp), color = Color(0xFFE5484D))

@Composable
internal fun KpiCard(label: String, value: String, accent: Boolean = false) {
    // The column clips to rounded corners before painting white, so the background follows the 12
    // dp radius.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
        .padding(vertical = 12.dp, horizontal = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // tnum asks for tabular figures so that values of the same length line up across cards,
        // and the negative letter spacing tightens the large value.
        Text(value, style = inter(18.sp, FontWeight.SemiBold).copy(letterSpacing = -0.4.sp, fontFeatureSettings = "tnum"),
            color = if (accent) NQ.brand else NQ.black)
        Text(label, style = inter(11.5.sp), color = NQ.gray, modifier = Modifier.padding(top = 2.dp))
    }
}

@Composable
internal fun FilterChip(label: String, on: Boolean, onClick: () -> Unit) = ChoiceChip(label, labelOn = label, value = label, on = on, onClick = onClick)

@Composable
internal fun CardToggle(label: String, body: String, on: Boolean, disabled: Boolean, onClick: () -> Unit) {
    // action is chosen by on and feeds the hint line below.
    val action = if (on) "Ləğv et" else "Əlavə et"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = inter(13.sp), color = NQ.black)
            Text(body, style = inter(11.5.sp), color = NQ.gray)
                // The status hint is appended only while disabled, so the user sees why the action
                // is unavailable.
                Text(if (disabled) "${action} — status seçilməyib" else action,
                    style = inter(12.sp, FontWeight.Medium),
                    color = if (disabled) NQ.gray else (if (on) Color(0xFFE5484D) else NQ.brand))

        }
        // Disabled only when off and no status is chosen; an active card stays clickable so it can
        // always be removed.
        NqButton(if (on) "Silinmiş" else "Yarat", variant = ButtonVariant.Secondary, size = ButtonSize.Sm,
            leading = if (on) { { Trash(12.dp, Color(0xFFE5484D)) } } else { { Plus(12.dp, NQ.black) } },
            enabled = on || !disabled, onClick = onClick)
    }
}

@Composable
internal fun InfoCard(title: String, body: String, actionLabel: String, onAction: () -> Unit) = Card {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = inter(13.sp, FontWeight.SemiBold), color = NQ.black)
            Text(body, style = inter(11.5.sp), color = NQ.gray)
        }
        NqButton(actionLabel, variant = ButtonVariant.Secondary, size = ButtonSize.Sm, onClick = onAction)
    }
}

/**
 * Returns null when iso fails Instant.parse, so callers must handle a missing label. The gap is
 * absolute, so future and past times read the same; e.g. 7,500,000 ms gives s = 7500 and "2 saat".
 */
internal fun relD(iso: String, now: Long): String? {
    // now must be in epoch milliseconds to match toEpochMilli, since the two are subtracted
    // directly.
    val t = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull() ?: return null
    val d = kotlin.math.abs(now - t)
    // Integer division truncates toward zero, so a gap of 999 ms counts as 0 s.
    val s = d / 1000
    return when {
        // Units truncate by integer division: 59 s is "indicə", 119 s is "1 dəq", and 172,800 s is
        // "2g".
        s < 60 -> "indicə"; s < 3600 -> "${s / 60} dəq"
        s < 86400 -> "${s / 3600} saat"; else -> "${s / 86400}g"
    }
}
