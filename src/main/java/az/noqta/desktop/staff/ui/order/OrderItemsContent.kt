/*
 * Renders an order's lines as rows inside a caller's Column, then a divider and a bold total row.
 * The class only holds the order. Its invoke is an extension on ColumnScope, so it can only be
 * called where a Column's scope is the receiver. Each row puts the title, quantity and optional
 * note in a weighted left column and the line amount on the right.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.ui.Kv
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

internal class OrderItemsContent(
    private val order: OrderDto,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        order.items.forEach { line ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Column(Modifier.weight(1f)) {
                    // Lines marked done are greyed and struck through; long titles are cut with an
                    // ellipsis after two lines.
                    Text(
                        "${line.title} ×${line.qty}",
                        style = inter(
                            13.5.sp,
                            color = if (line.done) NQ.gray else NQ.black,
                        ).copy(textDecoration = if (line.done) TextDecoration.LineThrough else null),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // A null or whitespace-only note adds no second text line.
                    if (!line.note.isNullOrBlank()) {
                        Text(line.note, style = inter(12.sp, color = NQ.gray))
                    }
                }
                // The amount is price times quantity, for example price 2.5 with qty 3 is
                // formatted as 7.5.
                Text(formatAzn(line.price * line.qty), style = inter(13.5.sp, color = NQ.text2))
            }
        }
        HorizontalDivider(color = NQ.border)
        // The total comes from order.total and is not summed from the rows above.
        Kv(tr("total_label"), formatAzn(order.total), color = NQ.tealDark, bold = true)
    }
}
