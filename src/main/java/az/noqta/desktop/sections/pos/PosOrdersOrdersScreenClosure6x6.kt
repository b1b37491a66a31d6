/*
 * Renders a split orders screen with a sortable table on the left and a 440 dp detail panel on the
 * right for the selected order. Selection, sort key and sort direction live in MutableState
 * objects from the caller, so table clicks write straight back into them and drive recomposition.
 * The table shows `rows`, while the panel looks the selection up in `all`, so a selected order can
 * stay open even when it is absent from `rows`.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

// The two-pane orders view: list on the left, the focused order's panel on the right.
internal class PosOrdersOrdersScreenClosure6x6(
    private val all: List<Order>,
    private val rows: List<Order>,
    private val cols: List<OCol>,
    private val selectionState: MutableState<String?>,
    private val sortKeyState: MutableState<String>,
    private val sortAscState: MutableState<Boolean>,
    private val ctx: Ctx,
    private val scope: CoroutineScope,
    private val bid: Int,
    private val ordersState: MutableState<Loadable<List<Order>>>,
    private val typesState: MutableState<Map<String, TypeCfg>>,
) {
    /**
     * The `orders` argument is ignored; the content comes only from the constructor's `rows` and
     * `all`.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") orders: List<Order>) = Row(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // An empty `rows` shows the placeholder even when `all` has orders, and the right
            // panel can still appear beside it.
            if (rows.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(40.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ReceiptLong,
                        null,
                        Modifier.size(40.dp),
                        tint = NQ.faint,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        wt("orders_none_yet"),
                        style = inter(size = 14.sp, color = NQ.gray),
                    )
                }
            } else {
                val tCols = cols
                val tRows = rows
                // Reading the state values here ties this composable to them, so a changed
                // selection or sort redraws the table.
                val sel = selectionState.value
                val skey = sortKeyState.value
                val sAsc = sortAscState.value
                // The lambda is remembered without keys, but it reads the states when clicked
                // rather than at creation, so it stays current. For example, with key "name",
                // clicking "date" sets key "date" and ascending false, and a second click on
                // "date" flips it to true.
                val onSort: (String) -> Unit = remember {
                    { k: String ->
                        if (k == sortKeyState.value) {
                            sortAscState.value = !sortAscState.value
                        } else {
                            sortKeyState.value = k
                            // Date, number and total start descending; every other column ascending.
                            sortAscState.value = k != "date" && k != "num" && k != "total"
                        }
                    }
                }
                // Each click replaces the previous id, so only one order is selected at a time.
                val onSelect: (String) -> Unit = remember { { id: String -> selectionState.value = id } }
                OrdersTable(tCols, tRows, sel, skey, sAsc, onSort, onSelect)
            }
        }
        // A null selection, or an id no longer in `all` (for example after a reload), draws
        // neither the divider nor the panel.
        val sel = all.find { it.id == selectionState.value }
        if (sel != null) {
            VerticalDivider(color = NQ.border)
            // Keying by id discards the panel's remembered state whenever a different order is
            // selected.
            key(sel.id) {
                // onReload is rebuilt only when scope, bid or ordersState change, and onClose
                // clears the selection, which removes the panel.
                OrderPanel(
                    order = sel,
                    ctx = ctx,
                    types = typesState.value,
                    modifier = Modifier.width(440.dp).fillMaxHeight().background(NQ.white),
                    onReload = remember<() -> Unit>(scope, bid, ordersState) { { reload(scope, bid, ordersState) } },
                    onClose = remember<() -> Unit> { { selectionState.value = null } },
                )
            }
        }
    }
}
