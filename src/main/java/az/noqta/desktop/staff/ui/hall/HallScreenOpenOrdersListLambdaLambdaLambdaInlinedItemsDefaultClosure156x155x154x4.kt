/*
 * Draws one card of a lazy list of open orders, picking the order by the index the list passes in.
 * The class holds the order list, the open callback and the compact flag, and is itself a
 * composable function of (LazyItemScope, Int), so the list calls invoke once for each index it
 * shows. One interaction source tracks hover for the background colour and also receives clicks.
 * The idle and rush flags choose the border. A weighted left column holds the name and status
 * lines, and a right column holds the total and a time line.
 */
package az.noqta.desktop.staff.ui.hall

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.ui.IconTile
import az.noqta.desktop.staff.ui.minutesSince
import az.noqta.desktop.staff.ui.order.voidLabel
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.playTimerText

/**
 * Renders one card of the open-orders list: type icon, customer label, item names,
 * void/play status lines, total and idle/age info. Clicking the card opens the order.
 */
class HallScreenOpenOrdersListLambdaLambdaLambdaInlinedItemsDefaultClosure156x155x154x4(
    private val items: List<OrderDto>,
    private val onOpen: (OrderDto) -> Unit,
    private val compact: Boolean,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be inside items, or items[index] throws IndexOutOfBoundsException, so the
        // list's item count has to equal items.size.
        val order = items[index]
        // remember keeps this source across recompositions of the card, and the same instance goes
        // to both hoverable and clickable.
        val interaction = remember { MutableInteractionSource() }
        // Reading .value subscribes the card to hover changes, so it recomposes and switches the
        // background between teal50 and white when the pointer enters or leaves.
        val hovered = interaction.collectIsHoveredAsState().value
        // The border follows an order of checks: idleRed gives a 2dp red line, else rush gives a
        // 1dp orange one, else a 1dp default border. An order that is both idleRed and rush gets
        // the 2dp red border. indication = null turns off the click ripple. The click handler is
        // remembered with onOpen and order as keys, so it is rebuilt only when one of them
        // changes. compact changes only the vertical padding, 10dp instead of 14dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (hovered) NQ.teal50 else NQ.white)
                .border(
                    if (order.idleRed) 2.dp else 1.dp,
                    if (order.idleRed) NQ.red else if (order.rush) NQ.orange else NQ.border,
                    RoundedCornerShape(12.dp),
                )
                .hoverable(interaction)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = remember(onOpen, order) { HallScreenOpenOrdersListClosure2x1x1x2x1x1(onOpen, order) },
                )
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 14.dp, vertical = if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(
                typeIcon(order.order_type),
                size = 34.dp,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column the width left over after the icon and the total
            // column, so long text is cut with an ellipsis and the total stays in view.
            Column(modifier = Modifier.weight(1f)) {
                // Prefer the customer name, then the phone, then the order number
                Text(
                    text = order.name?.ifBlank { null } ?: order.phone?.ifBlank { null } ?: "#${order.id}",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = inter(14.sp, FontWeight.SemiBold, NQ.black),
                )
                // Item names are joined with ", " on one ellipsized line. The transform object is
                // remembered with no keys, so it is created once for each card.
                Text(
                    text = order.items.joinToString(
                        separator = ", ",
                        transform = remember { HallScreenOpenOrdersListClosure2x1x1x2x2x1x3x1 },
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = inter(12.sp, color = NQ.gray),
                )
                if (order.isVoid) {
                    Text(
                        text = voidLabel(order.void_reason),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = inter(12.sp, FontWeight.SemiBold, NQ.gray),
                    )
                }
                // The timer text is added after two spaces only when playTimerText returns
                // non-null. Otherwise only typeLabel shows. The text is teal when play_running is
                // true and grey when it is false or null.
                if (order.isPlay()) {
                    Text(
                        text = order.typeLabel +
                            (playTimerText(order.play_secs, order.play_running == true)?.let { "  $it" } ?: ""),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = inter(
                            12.sp,
                            FontWeight.SemiBold,
                            if (order.play_running == true) NQ.tealText else NQ.gray,
                        ),
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = formatAzn(order.total),
                    maxLines = 1,
                    style = inter(14.sp, FontWeight.Bold, NQ.tealText),
                )
                // An idle order shows its idle minutes, using 0 when idle_min is null. Any other
                // order shows its age from created, and shows no line when minutesSince returns
                // null.
                if (order.idleRed) {
                    Text(
                        text = tr("desk_idle_min", order.idle_min ?: 0),
                        maxLines = 1,
                        style = inter(11.sp, FontWeight.SemiBold, NQ.red),
                    )
                } else {
                    minutesSince(order.created)?.let { min ->
                        Text(
                            text = tr("waiter_minutes", min),
                            style = inter(11.sp, color = NQ.faint),
                        )
                    }
                }
            }
        }
    }
}
