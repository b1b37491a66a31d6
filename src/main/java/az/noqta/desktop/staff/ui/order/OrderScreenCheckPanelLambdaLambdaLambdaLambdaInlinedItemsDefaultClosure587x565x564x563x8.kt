/*
 * Renders one cart line of a lazy list by index. The entry's id picks the menu item, and NewLine
 * receives the line's title, price, quantity, per-line callbacks and an optional course toggle.
 */
package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.lazy.LazyItemScope
import az.noqta.desktop.ui.kit.ComposableBridge2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.MenuItemDto

internal class OrderScreenCheckPanelLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure587x565x564x563x8(
    private val items: List<Map.Entry<String, Int>>,
    private val byId: Map<String, MenuItemDto>,
    private val cartCourse: Map<String, Int?>,
    private val onMinus: (String) -> Unit,
    private val onPlus: (String) -> Unit,
    private val shop: Boolean,
    private val onSetQty: (String, Int) -> Unit,
    private val qtyMax: Int,
    private val lineCourses: Boolean,
    private val linePrice: (String) -> Double,
    private val autoCourse: (String?, Int?) -> Int,
    private val onItemCourse: (String, Int?) -> Unit,
    private val newLinePick: MutableState<NewLineCourse?>,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each entry pairs an item id with its quantity; index must lie within items or this
        // throws.
        val (id, q) = items[index]
        val m = byId[id]
        // An id missing from byId still shows, titled by the id itself and with no price.
        val t = m?.displayTitle() ?: id
        val own = cartCourse[id]
        // Callbacks are remembered per callback and id, so recomposition reuses them. Direct
        // quantity entry exists only in shop mode, where the price comes from linePrice instead of
        // the item's own price.
        NewLine(
            title = t,
            price = m?.let { formatAzn(if (shop) linePrice(id) else it.priceValue()) },
            qty = q,
            onMinus = remember(onMinus, id) { OrderScreenCheckPanelClosure15x1x1x1x7x2x1(onMinus, id) },
            onPlus = remember(onPlus, id) { OrderScreenCheckPanelClosure15x1x1x1x7x3x1(onPlus, id) },
            onSetQty = if (shop) remember(onSetQty, id) { OrderScreenCheckPanelClosure15x1x1x1x7x4x1(onSetQty, id) } else null,
            maxQty = qtyMax,
            toggle = if (lineCourses) {
                // The course toggle exists only when lineCourses is set, and starts from the
                // line's own course in cartCourse.
                OrderScreenCheckPanelClosure15x1x1x1x7x5(own, autoCourse, id, t, onItemCourse, newLinePick)
            } else null,
        )
    }
}
