/*
 * Renders one row of a lazy list: the item at the given index goes to SentLine along with the
 * dine-in flag, a cancel-allowed flag and two remembered callback objects. The list scope
 * parameter is not used.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.lazy.LazyItemScope
import az.noqta.desktop.ui.kit.ComposableBridge2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.OrderItemLine

/**
 * Row renderer for CheckPanel's sent lines; a line can be cancelled only while
 * the order is neither settled nor done.
 */
class OrderScreenCheckPanelLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure587x565x564x563x4(
    private val items: List<Any?>,
    private val order: OrderDto,
    private val dineIn: Boolean,
    private val onCancelLine: (OrderItemLine) -> Unit,
    private val coursePickDelegate: MutableState<OrderItemLine?>,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Any item that is not an OrderItemLine throws ClassCastException here, so items must hold
        // only order lines.
        val line = items[index] as OrderItemLine
        SentLine(
            line,
            dineIn, !order.settled && order.status != "done",
            remember(onCancelLine, line) {
                // Keyed on onCancelLine and line, so the callback object is rebuilt only when
                // either changes, not on every recomposition.
                OrderScreenCheckPanelClosure15x1x1x1x2x1x1(onCancelLine, line)
            },
            remember(line) {
                // Keyed on line alone, so the first coursePickDelegate passed for that line is
                // kept.
                OrderScreenCheckPanelClosure15x1x1x1x2x2x1(line, coursePickDelegate)
            },
        )
    }
}
