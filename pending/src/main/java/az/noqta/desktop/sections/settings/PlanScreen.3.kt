package az.noqta.desktop.sections.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
private fun PlanLine(text: String, off: Boolean = false, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.Top) {
        // An off line shows a lock and greys both icon and text.
        Icon(
            if (off) Icons.Outlined.Lock else Icons.Outlined.Check,
            null,
            Modifier.padding(top = 1.dp).size(16.dp),
            tint = if (off) NQ.faint else NQ.tealText,
        )
        Spacer(Modifier.width(8.dp))
        Text(text, style = inter(14.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, if (off) NQ.gray else NQ.text2))
    }
}

/**
 * The bar turns red only when a positive max is reached or passed.
 */
@Composable
private fun PlanMeter(label: String, used: Int, max: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = inter(12.5.sp, color = NQ.gray))
        // A zero or negative max gives an empty bar rather than dividing by zero. Overuse is
        // clamped, so 150 of 100 fills the bar and turns it red. Width is capped at 420dp before
        // filling, and a 3dp radius on a 6dp height fully rounds the ends.
        LinearProgressIndicator(
            progress = {
                if (max > 0) (used.toFloat() / max).coerceIn(0f, 1f) else 0f
            },
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = if (max > 0 && used >= max) NQ.red else NQ.tealDark,
            trackColor = NQ.grayLight,
            gapSize = 0.dp,
            drawStopIndicator = {},    // no end-stop dot
        )
    }
}
