/*
 * Draws one table's row of a horizontal timeline: hour divider lines, a bar per booking record, a
 * faded strip after each bar, and an optional red now marker. Every horizontal position and width
 * is the container's maxWidth times a fraction, so the layout scales with the space available.
 * Boxes are emitted in that order, so later ones paint over earlier ones.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

import java.time.LocalDateTime


/** Booking ribbon + vertical grid lines for the horizontal timeline. */
internal class TimelineContent(
    val hours: Int,
    val byTable: Map<Int, List<JsonObject>>,
    val tb: JsonObject,
    val nowPct: Double?,
    val onTap: (Int) -> Unit,
    val f: LocalDateTime,
    val span: Double
) {
    @Composable
    operator fun invoke(cw: BoxWithConstraintsScope) {
        val maxW = cw.maxWidth
        // Lines run for h = 1 until hours, so the edges get none; with hours = 4 they sit at 25%,
        // 50% and 75% of the width, and with hours of 0 or 1 none are drawn.
        for (h in 1 until hours) Box(
            Modifier.offset(x = maxW * (h.toFloat() / hours), y = 0.dp).width(1.dp).fillMaxHeight()
                .background(NQ.border)
        )
        // A table with no entry in byTable gets an empty list and so draws no bars.
        val recs = byTable[i(tb, "id")].orEmpty()
        recs.forEach { r ->
            val left = timelinePctOf(f, span, s(r, "start"))
            // The 0.015 floor keeps very short or inverted bookings visible; on a 1000dp row a bar
            // is at least 15dp wide.
            val w = maxOf(0.015, timelinePctOf(f, span, s(r, "end")) - left)
            // The tail spans end to block_end and is clamped at zero, so a block_end before end
            // draws no tail.
            val beEnd = maxOf(0.0, timelinePctOf(f, span, s(r, "block_end")) - timelinePctOf(f, span, s(r, "end")))
            if (beEnd > 0.0) {
                // The tail starts at left + w, so it follows the bar as drawn even when the width
                // floor stretched it.
                Box(
                    Modifier.offset(x = maxW * (left + w).toFloat(), y = 0.dp).width(maxW * beEnd.toFloat()).fillMaxHeight()
                        .background(NQ.faint.copy(alpha = 0.25f))
                )
            }
            // The bar comes after its tail so it paints on top, and a click passes the record's id
            // to onTap.
            Box(
                Modifier.offset(x = maxW * left.toFloat(), y = 0.dp).padding(vertical = 3.dp)
                    .width(maxW * w.toFloat()).fillMaxHeight().clip(RoundedCornerShape(5.dp))
                    .background(resColor(s(r, "status"))).clickable { onTap(i(r, "id")) }
                    .pointerHoverIcon(PointerIcon.Hand).padding(horizontal = 6.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The single-line label ends in an ellipsis when the bar is too narrow for it.
                Text(
                    hhmm(s(r, "start")) + " " + s(r, "name") + " · " + i(r, "guests"),
                    style = inter(11.sp, FontWeight.SemiBold, Color.White), maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Current-time indicator
        nowPct?.let { np ->
            Box(
                Modifier.offset(x = maxW * np.toFloat(), y = 0.dp).width(2.dp).fillMaxHeight()
                    .background(NQ.red)
            )
        }
    }
}
