package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Row content of the orders table: draws the order at the index and reports clicks to [onPick]. */
class PosOrdersOrdersTableLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure64x63x62x61x4(
    private val items: List<Order>,
    private val cols: List<OCol>,
    private val selection: String?,
    private val onPick: (String) -> Unit,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val o = items[index]
        // Only the row whose id equals selection is highlighted; a null selection highlights none.
        val selected = o.id == selection
        // Keyed on onPick and the order, so the click lambda is rebuilt only when either changes.
        val click = remember(onPick, o) { { onPick(o.id) } }
        OrderRow(cols, o, selected, click)
    }
}
