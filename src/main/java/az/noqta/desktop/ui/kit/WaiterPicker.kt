/*
 * Renders a vertical list of selectable waiter rows, or a gray placeholder text when there are no
 * options. Each row decides its highlight by comparing its option id with current, adds a
 * localized suffix to the row whose id equals me, and reports taps through onPick only while
 * enabled. The list keeps no state, so the highlight moves only once the caller passes a new
 * current.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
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

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt

@Composable
fun WaiterPickList(
    opts: List<WaiterOpt>,
    current: Int?,
    me: Int,
    enabled: Boolean,
    onPick: (WaiterOpt) -> Unit,
) {
    // An empty list shows the message and returns early, so no empty Column is laid out.
    if (opts.isEmpty()) {
        Text(
            wt("ts_waiter_none"),
            style = inter(13.sp, color = NQ.Gray),
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Because current is nullable, a null value matches no row and nothing is highlighted;
        // options sharing the current id are all highlighted.
        opts.forEach { w ->
            val on = w.id == current
            // Clip comes before background so the fill stays inside the rounded corners, and
            // clickable comes before padding so the padded area is part of the tap target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) NQ.Teal50 else NQ.White)
                    .border(
                        1.dp,
                        if (on) NQ.TealDark else NQ.Border,
                        RoundedCornerShape(8.dp),
                    )
                    .clickable(enabled = enabled) { onPick(w) }
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With me = 5 and id 5 the name gets the bracketed suffix; a me of zero or below
                // never gets it, even if an id matches.
                val name = w.name + (if (w.id == me && me > 0) " (" + wt("ts_me") + ")" else "")
                // Weight 1f gives the name the leftover width, which pushes the label and check to
                // the right edge.
                Text(
                    name,
                    style = inter(14.sp, if (on) FontWeight.SemiBold else FontWeight.Normal, NQ.Black),
                    modifier = Modifier.weight(1f),
                )
                // Only the highlighted row shows the current label and the check icon, which has
                // no content description.
                if (on) {
                    Text(
                        tr("desk_waiter_current"),
                        style = inter(12.sp, FontWeight.Medium, NQ.TealText),
                    )
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        Icons.Outlined.Check,
                        contentDescription = null,
                        tint = NQ.TealDark,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}
