/*
 * Draws one row of an order summary: the order id after a # on the left in black, and the total
 * formatted by formatAzn on the right in teal text, both styled by inter at 14 sp semibold.
 */
package az.noqta.desktop.staff.ui.hall

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

internal class HallScreenHallScreenClosure17x3x1x2(
    private val order: OrderDto,
) : ComposableBridge1(), @Composable (RowScope) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(scope: RowScope) {
        // An order with id 42 gives "#42".
        val name = "#${order.id}"
        val color = NQ.black
        // weight is a RowScope modifier, so it is built inside with(scope); weight 1f lets the id
        // take all free width and pushes the total to the row's end.
        Text(text = name, modifier = with(scope) { Modifier.weight(1f) }, style = inter(14.sp, FontWeight.SemiBold, color))
        val text = formatAzn(order.total)
        val color_ = NQ.tealText
        Text(text = text, style = inter(14.sp, FontWeight.SemiBold, color_))
    }
}
