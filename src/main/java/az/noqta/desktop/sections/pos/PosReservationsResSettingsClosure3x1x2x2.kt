/*
 * Renders one pill-shaped chip for each date in the form's closed collection, or a single hint
 * when that collection is empty. Each chip shows the date as text from DDate.show, followed by a
 * small round close button. Clicking the button assigns form.closed a new collection built with
 * minus, so the removal goes through the property setter instead of changing the existing
 * collection in place.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

// One removable chip per closed date of the reservation form.
internal class PosReservationsResSettingsClosure3x1x2x2(
    private val form: ResForm
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // The hint and the loop are independent checks: with an empty collection the loop below
        // runs zero times, so only the hint appears.
        if (form.closed.isEmpty()) {
            PosHint(wt("res_s_no_closed"))
        }
        for (d in form.closed) {
            // Each chip is a fixed 28 dp tall row, and RoundedCornerShape(50) is a percentage, so
            // the ends are fully rounded. The end padding is only 4 dp because the 20 dp close
            // button already fills that side.
            Row(
                modifier = Modifier
                    .height(28.dp)
                    .clip(RoundedCornerShape(50))
                    .background(NQ.grayLight)
                    .padding(start = 10.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    DDate.show(d),
                    style = inter(12.5.sp, FontWeight.Medium, NQ.text2)
                )
                // Clipping comes before clickable, so the press indication stays inside the
                // circle. The click handler is remembered with form and d as keys, so each chip
                // keeps its lambda across recompositions and gets a fresh one when its date
                // changes.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .clickable(
                            onClick = remember(form, d) { { form.closed = form.closed - d } }
                        )
                        .pointerHoverIcon(PointerIcon.Hand),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.Close,
                        null,
                        Modifier
                            .size(11.dp),
                        tint = NQ.gray
                    )
                }
            }
        }
    }
}
