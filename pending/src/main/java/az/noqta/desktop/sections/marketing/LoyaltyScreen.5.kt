package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

// A bordered, clickable option row with a small drawn marker and a label.
@Composable
internal fun LayoutOption(kind: String, label: String, on: Boolean, onClick: () -> Unit) {
    // The same 10dp shape clips the ripple and draws the border, so both corners line up.
    Row(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (on) NQ.tealDark.copy(alpha = 0.12f) else Color.Transparent)
            .border(1.dp, if (on) NQ.tealDark else NQ.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Marker colour follows the selected state, matching the border colour when on.
        val tint = if (on) NQ.tealDark else NQ.gray
        Canvas(Modifier.size(30.dp, 24.dp)) {
            val sw = Stroke(1.6f)
            // Any kind other than "calendar" or "slider", including an empty string, draws a plain
            // outlined circle.
            when (kind) {
                "calendar" -> {
                    val stroke = 1.6f
                    // Outlined box starting 7px down leaves a gap above; its size subtracts 8 from
                    // each dimension, so the right edge lands 4px in from the canvas edge.
                    drawRect(
                        tint,
                        topLeft = Offset(4f, 7f),
                        size = androidx.compose.ui.geometry.Size(size.width - 8f, size.height - 8f),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(stroke)
                    )
                    // The divider at y = 10.5 sits 3.5px below the box top, forming a header
                    // strip.
                    drawLine(tint, Offset(4f, 10.5f), Offset(size.width - 4f, 10.5f), stroke)
                }
                "slider" -> {
                    val ys = listOf(9f, 15f)
                    val hs = listOf(0.3f, 0.7f)
                    val stroke = 1.6f
                    // Iterates indices of a two-element list, so row is 0 and 1 and always indexes
                    // ys and hs within bounds.
                    for (row in listOf(9f, 15f).indices) {
                        val y = ys[row]
                        val k = hs[row]
                        drawLine(tint, Offset(4f, y), Offset(size.width - 4f, y), stroke)
                        // Each knob sits at fraction k of the track between the 4px insets; with a
                        // 30dp-wide canvas at density 1, k = 0.3 puts it at 4 + 22 * 0.3 = 10.6px.
                        val cx = 4f + (size.width - 8f) * k
                        drawCircle(
                            tint, 2.3f, Offset(cx, y),
                            style = androidx.compose.ui.graphics.drawscope.Stroke(stroke)
                        )
                    }
                }
                else -> drawCircle(tint, size.minDimension / 2.5f, style = sw)
            }
        }
        Text(label, style = inter(13.sp, color = NQ.black))
    }
}
