/*
 * Lays out, inside a flow row, a 44 dp pill for each table in the unplaced list, and looks up that
 * table's orders to decide whether the pill shows as active. A click passes the table's name and
 * the shared state holders to openHallTable.
 */
package az.noqta.desktop.staff.ui.hall

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import az.noqta.desktop.staff.data.remote.HallInfoDto
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.data.remote.TableDto
import az.noqta.desktop.staff.ui.Pill

// One pill per table that has no place on the hall plan; highlighted when the table has orders.
internal class HallScreenHallScreenClosure11x12x1x1x4(
    private val unplaced: List<TableDto>,
    private val ordersByTable: Map<String, List<OrderDto>>,
    private val openTarget: MutableState<Pair<String, String>?>,
    private val hall: MutableState<HallInfoDto?>,
    private val othersTable: MutableState<OrderDto?>,
    private val pickOrdersFor: MutableState<String?>,
) : ComposableBridge1(), @Composable (FlowRowScope) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(scope: FlowRowScope) {
        for (t in unplaced) {
            // The name is trimmed so that a table name with stray spaces still matches its key in
            // ordersByTable.
            val key1 = t.name.trim()
            // A table with no key in the map counts as having no orders, so its pill stays
            // inactive.
            val list = ordersByTable[key1] ?: emptyList()
            val hasOrders = list.isNotEmpty()
            // The click handler is remembered with the order map and the table as keys, so a new
            // lambda is built only when one of them changes.
            val cb = remember(ordersByTable, t) {
                {
                    // t.name is passed untrimmed here, unlike the trimmed key used for the lookup
                    // above.
                    openHallTable(ordersByTable, openTarget, hall, othersTable, pickOrdersFor, t.name)
                }
            }
            Pill(
                text = t.name,
                active = hasOrders,
                width = 44.dp,
                onClick = cb,
            )
        }
    }
}
