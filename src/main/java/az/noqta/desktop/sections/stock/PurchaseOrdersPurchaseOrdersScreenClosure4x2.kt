/*
 * Draws the purchase orders section: a sortable table of orders with a detail panel for the
 * selected one, or an empty-state message when there are no orders. The class gets its Compose
 * state from the caller (sort column, direction, selection, busy id, confirm request, open sheet)
 * and only writes to it from click handlers, so changes show up when the caller recomposes. The
 * header only updates sort and asc, while the rows come from the already ordered `sorted` list in
 * the order given. Actions in the detail panel either call send, setStatus, askDelete or
 * askCancel, or set `sheet` to an edit or receive sheet for that order.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchVScroll

import com.google.gson.JsonElement

import kotlinx.coroutines.CoroutineScope

/**
 * Keeps two lists: `list` only decides between the table and the empty state, while `sorted`
 * supplies the rows and is where the selected order is looked up.
 */
internal class PurchaseOrdersPurchaseOrdersScreenClosure4x2(
    private val list: List<SPO>,
    private val sorted: List<SPO>,
    private val sort: MutableState<Int>,
    private val asc: MutableState<Boolean>,
    private val selection: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val reload: () -> Unit,
    private val busySend: MutableState<Int?>,
    private val confirm: MutableState<SConfirmReq?>,
    private val sheet: MutableState<PoSheet?>
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    /**
     * The JsonElement argument is not read; everything drawn comes from the constructor fields.
     */
    @Composable
    override fun invoke(it: JsonElement) {
            // The emptiness check uses `list`, not `sorted`, so the table and its header still
            // appear when `sorted` is empty but `list` is not.
            if (list.isNotEmpty()) {
                Row(
                    Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Table
                    val cols = listOf(
                        Col("#", 0.4f),
                        Col(wt("ii_supplier"), 2.0f),
                        Col(wt("sa_col_date"), 1.3f),
                        Col(wt("purchaseorder_total_label"), 1.0f, true),
                        Col(wt("stock_col_status"), 1.1f, true)
                    )
                    // Weight 1f lets the table take all the width left after the fixed 420dp
                    // detail panel, and the clip keeps row backgrounds inside the rounded border.
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
                            .background(NQ.white)
                    ) {
                        // The sort handler is remembered with no keys, so it is built once and
                        // reads `sort` and `asc` when clicked. Clicking the current column flips
                        // the direction. Clicking another column selects it and resets the
                        // direction.
                        SSortHeader(
                            cols,
                            sort.value,
                            asc.value,
                            onSort = remember { { c: Int ->
                                if (sort.value == c) asc.value = !asc.value
                                else {
                                    sort.value = c
                                    // Only column 1 (supplier) starts ascending. Any other column
                                    // starts descending: with sort=0, clicking column 3 gives
                                    // sort=3, asc=false, and clicking column 1 gives sort=1,
                                    // asc=true.
                                    asc.value = c == 1
                                }
                            } }
                        )
                        // The same scroll state drives both the row column and the scrollbar, so
                        // the thumb follows the rows.
                        val st = rememberScrollState()
                        // Using fill=false lets the box shrink to fit a few rows instead of
                        // stretching the bordered card, but it is still capped at the height that
                        // is left.
                        Box(Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
                        Column(Modifier.touchVScroll(st)) {
                            for (p in sorted) {
                                // A row is highlighted when its id matches the selection. A null
                                // selection matches no row.
                                val sel = selection.value == p.id
                                // The click handler is remembered per order and only stores the
                                // order's id. The detail panel below finds the order again in
                                // `sorted`.
                                Row(
                                    Modifier.fillMaxWidth()
                                        .background(if (sel) NQ.teal50 else NQ.white)
                                        .clickable(onClick = remember(p) { { selection.value = p.id } })
                                        .pointerHoverIcon(PointerIcon.Hand)
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        "${p.id}", Modifier.weight(0.4f),
                                        style = inter(13.sp, color = NQ.gray)
                                    )
                                    Row(
                                        Modifier.weight(2.0f),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // An empty supplier name shows as a dash. With fill=false
                                        // the name only takes the width it needs, so the auto
                                        // badge sits right after it and long names are cut with an
                                        // ellipsis.
                                        Text(
                                            p.supplierName.ifEmpty { "—" }, Modifier.weight(
                                                1f, fill = false
                                            ),
                                            style = inter(
                                                13.sp, FontWeight.Medium, NQ.black
                                            ),
                                            maxLines = 1, overflow = TextOverflow.Ellipsis
                                        )
                                        // The badge appears only when `auto` is exactly 1.
                                        if (p.auto == 1) SBadge(wl("pa_auto_badge"), STone.purple)
                                    }
                                    Text(
                                        p.createdShow,
                                        Modifier.weight(1.3f),
                                        style = inter(13.sp, color = NQ.text2)
                                    )
                                    Text(
                                        sm(p.total),
                                        Modifier.weight(1.0f),
                                        style = inter(13.sp, color = NQ.black),
                                        textAlign = TextAlign.End
                                    )
                                    // The status badge is aligned to the end to line up with the
                                    // right-aligned status header column.
                                    Box(
                                        Modifier.weight(1.1f),
                                        contentAlignment = Alignment.CenterEnd
                                    ) {
                                        SBadge(p.statusLabel, p.statusColor)
                                    }
                                }
                                // A divider follows every row, including the last one.
                                HorizontalDivider(color = NQ.border)
                            }
                        }
                        // The scrollbar is drawn over the right edge of the box rather than beside
                        // it, so it takes no width from the columns.
                        VerticalScrollbar(
                            rememberScrollbarAdapter(st),
                            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                        )
                    }
                    }
                    // Detail panel
                    selection.let { s ->
                        val p = sorted.firstOrNull { it.id == s.value } ?: return@let
                        // The panel appears only if the selected id is found in `sorted`. When the
                        // selection is null or no longer in the list, return@let skips the panel
                        // and the table fills the row. Each callback is remembered with `p` as a
                        // key, so choosing another order rebuilds the callbacks for it. The busy
                        // flag is true only while `busySend` holds this order's id.
                        PoDetail(
                            p,
                            busySend.value == p.id,
                            Modifier.width(420.dp),
                            onSend = remember(
                                scope, reload, p
                            ) { { method: String -> send(scope, reload, busySend, confirm, p, method) } },
                            onEdit = remember(p) { { sheet.value = PoSheet.Edit(p) } },
                            onStatus = remember(scope, reload, p) {
                                { code: String ->
                                    setStatus(
                                        scope,
                                        reload,
                                        p,
                                        code
                                    )
                                }
                            },
                            onDelete = remember(
                                scope, reload, p
                            ) {
                                { askDelete(scope, reload, selection, confirm, p) }
                            },
                            onCancel = remember(scope, reload, p) {
                                { askCancel(scope, reload, confirm, p) }
                            },
                            onReceive = remember(p) { { sheet.value = PoSheet.Receive(p) } }
                        )
                    }
                }
            } else SEmpty(wt("purchaseorder_none_yet"), Icons.Outlined.LocalShipping)
    }


}
