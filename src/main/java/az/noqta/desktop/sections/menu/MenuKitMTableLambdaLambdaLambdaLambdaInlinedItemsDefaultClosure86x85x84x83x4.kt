/*
 * Renders one row of a lazy list from a list of items by index. The row's look and behaviour come
 * from the constructor lambdas: background choice, optional click handlers, an optional leading
 * slot and the cells. Hover state comes from one remembered interaction source, which both drives
 * the hover colour and is attached to the row through hoverable.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.onClick
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import az.noqta.desktop.ui.kit.NQ

// One table row: background (custom, hover or plain), optional click/double-click, leading slot and cells, then a divider.
class MenuKitMTableLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure86x85x84x83x4<T>(
    private val items: List<T>,
    private val onRow: ((T) -> Unit)?,
    private val onDouble: ((T) -> Unit)?,
    private val rowBg: (T) -> Color?,
    private val rowLead: (@Composable RowScope.(T) -> Unit)?,
    private val cells: @Composable RowScope.(T) -> Unit,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(scope: LazyItemScope, it: Int) {
        // The lazy list passes the row index, which must lie within items or the lookup throws.
        val r = items[it]
        // Remembered so the same source survives recomposition; a new source on each pass would
        // lose the current hover.
        val source = remember { MutableInteractionSource() }
        // Recomposes the row when the pointer enters or leaves, because hoverable below reports to
        // this source.
        val hoverState by source.collectIsHoveredAsState()
        // A row counts as clickable when either handler is present; this gates both the hover
        // colour and the click modifiers.
        val clickable = onRow != null || onDouble != null
        
        // A non-null rowBg result always wins; otherwise hovered and clickable rows get Teal50,
        // and all others get White. Example: rowBg returns null, the row is hovered, onRow and
        // onDouble are both null, so the row stays White.
        val boxModifier = Modifier.fillMaxWidth()
            .background(rowBg(r) ?: if (hoverState && clickable) NQ.Teal50 else NQ.White)
            .hoverable(source)

        val clickModifier = if (clickable) {
            // Keyed on the handlers and the item, so a reused row slot rebuilds its handlers and
            // does not keep the previous item.
            val onDoubleClick = remember(onDouble, onRow, r) { MenuKitMTableClosure2x1x1x1x2x1x1(onDouble, onRow, r) }
            val onClick = remember(onRow, r) { MenuKitMTableClosure2x1x1x1x2x2x1(onRow, r) }
            Modifier.onClick(onClick = onClick, onDoubleClick = onDoubleClick).pointerHoverIcon(PointerIcon.Hand)
        } else Modifier

        // Background and hoverable come before padding, so the colour and hover area cover the
        // padded space; the leading slot, when present, is placed before the cells.
        Row(boxModifier.then(clickModifier).padding(horizontal = 14.dp, vertical = 9.dp), Arrangement.Start, Alignment.CenterVertically,) { rowLead?.invoke(this, r); cells(r);
        }
        // Drawn after every row, the last one included.
        HorizontalDivider(color = NQ.Border)
    }
}
