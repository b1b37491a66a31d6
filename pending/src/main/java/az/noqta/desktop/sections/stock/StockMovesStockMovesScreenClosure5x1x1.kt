/*
 * Renders the body of a stock-movements screen inside a Column: totals, a units/money switch with
 * a search box, a horizontally scrollable movements table whose rows expand into a history view,
 * then price increases and an alerts settings card. The class is itself a composable ColumnScope
 * lambda, and every piece of UI state arrives as a MutableState or SnapshotStateMap held by the
 * caller, so writes here (money, search, open, pct, digest, alertsOpen, alerts) recompose the
 * caller's tree. A row click hands history, open, period and wh to toggle, and the expanded row
 * then reads its entry from history. Saving the alerts form runs through runAction and stores the
 * returned result in alerts.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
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

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DKpi
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.runAction
import az.noqta.desktop.ui.kit.touchHScroll

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/**
 * rows and dd are read-only inputs for this pass; the MutableState fields are shared with the
 * caller and are both read and written here.
 */
internal class StockMovesStockMovesScreenClosure5x1x1(
    private val rows: List<SmRow>,
    private val dd: JsonObject,
    private val scope: CoroutineScope,
    private val tv: Map<String, Double>,
    private val money: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val ctx: Ctx,
    private val history: SnapshotStateMap<Int, Loadable<Pair<Double, List<SmMove>>>>,
    private val open: MutableState<Int?>,
    private val period: MutableState<DPeriod?>,
    private val wh: MutableState<String?>,
    private val alerts: MutableState<JsonObject?>,
    private val pct: MutableState<String>,
    private val digest: MutableState<Int>,
    private val alertsOpen: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    /**
     * Draws the whole section in order, with the alerts card always at the end whether or not rows
     * is empty.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The start and end totals come straight from dd's "totals" object, while in and out
            // are summed from tv over the SM_IN and SM_OUT keys, a missing key counting as 0.0;
            // with two SM_IN keys at 10.0 and absent, the in tile shows sm(10.0).
            DKpi(wt("sm2_start"), sm(d(o(dd, "totals"), "start_v")), Modifier.weight(1f))
            DKpi(wt("sm2_in"), sm(SM_IN.sumOf { tv[it] ?: 0.0 }), Modifier.weight(1f), tone = STone.ok)
            DKpi(wt("sm2_out"), sm(SM_OUT.sumOf { tv[it] ?: 0.0 }), Modifier.weight(1f), tone = NQ.orange)
            DKpi(wt("sm2_end"), sm(d(o(dd, "totals"), "end_v")), Modifier.weight(1f), tone = STone.info)
        }
        Text(wt("sm2_value_hint"), style = inter(12.sp, color = NQ.gray))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // false stands for quantities and true for money. Picking one writes money.value,
            // which switches every table cell between the quantity and value fields of a row.
            SSegmented(
                listOf(false to wt("sm2_units"), true to StockInfo.symbol),
                money.value,
                { money.value = it }
            )
            DSearch(search.value, { search.value = it }, 240.dp, wt("sm2_search"))
        }
        if (rows.isEmpty()) {
            Text(wt("sm2_none"), style = inter(13.sp, color = NQ.gray))
        } else {
            // One scroll state is shared by touchHScroll on the inner column and by the scrollbar
            // below, so dragging either one moves the same offset.
            val hs = rememberScrollState()
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(10.dp))
                    .background(NQ.white)
            ) {
                Column(Modifier.touchHScroll(hs)) {
                    Row(Modifier.background(NQ.grayLight)) {
                        Head(wt("sm2_c_name"), NAME_W, TextAlign.Start)
                        Head(wt("sm2_start"), COL_W, TextAlign.End)
                        // Each group header spans one column per key plus one for its total,
                        // matching the sub-header row beneath it.
                        Head(wt("sm2_in"), COL_W * (SM_IN.size + 1), TextAlign.Center, STone.ok)
                        Head(wt("sm2_out"), COL_W * (SM_OUT.size + 1), TextAlign.Center, NQ.orange)
                        Head(wt("sm2_end"), COL_W, TextAlign.End)
                    }
                    Row(
                        Modifier.background(NQ.grayLight.copy(alpha = 0.6f)),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // The unit caption is shown only in quantity mode, since money mode shows
                        // amounts rather than units.
                        Sub(if (money.value) "" else wt("sm2_c_unit"), NAME_W, TextAlign.Start)
                        Sub("", COL_W)
                        SM_IN.forEach { Sub(wt("sm2_$it"), COL_W) }
                        Sub(wt("sm2_total"), COL_W, bold = true)
                        SM_OUT.forEach { Sub(wt("sm2_$it"), COL_W) }
                        Sub(wt("sm2_total"), COL_W, bold = true)
                        Sub("", COL_W)
                    }
                    // The width is the name column plus COL_W for each in and out key, plus four
                    // more columns for start, in total, out total and end; with 3 in and 2 out
                    // keys that is NAME_W + 9 × COL_W.
                    HorizontalDivider(
                        Modifier.width(NAME_W + COL_W * (SM_IN.size + SM_OUT.size + 4)),
                        color = NQ.border
                    )
                    // Each row is clickable as a whole and hands expand and collapse to toggle.
                    // Because open holds a single id, at most one row is expanded at a time.
                    rows.forEach { r ->
                        Row(
                            Modifier
                                .clickable { toggle(history, scope, open, ctx, period, wh, r) }
                                .pointerHoverIcon(PointerIcon.Hand)
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                Modifier.width(NAME_W).padding(horizontal = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon becomes ExpandMore only for the row whose id matches
                                // open.value.
                                Icon(
                                    if (open.value == r.id) Icons.Outlined.ExpandMore else Icons.Outlined.ChevronRight,
                                    null,
                                    Modifier.size(16.dp),
                                    NQ.faint
                                )
                                Spacer(Modifier.width(4.dp))
                                // In quantity mode the unit is appended after a comma, for example
                                // "Flour, kg"; in money mode the bare name is shown.
                                Text(
                                    r.name + if (money.value) "" else ", " + r.unit,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = inter(13.sp, FontWeight.Medium, NQ.black)
                                )
                            }
                            // money.value picks the value field or the quantity field for each
                            // column, and the per-key cells index r.v or r.q by key. The closing
                            // cell turns red only below -0.0005, so -0.0003 stays black while
                            // -0.001 is red, and it always tests the quantity r.end, even in money
                            // mode.
                            Cell(v(money, if (money.value) r.startV else r.start), true)
                            SM_IN.forEach { Cell(v(money, if (money.value) r.v[it] else r.q[it])) }
                            Cell(v(money, if (money.value) r.inV else r.inQ), true, STone.ok)
                            SM_OUT.forEach { Cell(v(money, if (money.value) r.v[it] else r.q[it])) }
                            Cell(v(money, if (money.value) r.outV else r.outQ), true, NQ.orange)
                            // A negative closing quantity is shown in red
                            Cell(
                                v(money, if (money.value) r.endV else r.end),
                                true,
                                if (r.end < -0.0005) NQ.red else NQ.black
                            )
                        }
                        if (open.value == r.id) {
                            // Until toggle has stored an entry for this id, the history view shows
                            // Loading.
                            History(history[r.id] ?: Loadable.Loading, r.unit)
                        }
                        HorizontalDivider(
                            Modifier.width(NAME_W + COL_W * (SM_IN.size + SM_OUT.size + 4)),
                            color = NQ.border
                        )
                    }
                }
                // The scrollbar sits outside the scrolled column, so it stays fixed under the
                // table while the columns move.
                HorizontalScrollbar(
                    rememberScrollbarAdapter(hs),
                    Modifier.fillMaxWidth().padding(2.dp)
                )
            }
        }
        // Price increases and the alerts card are drawn even when the table has no rows.
        PriceUps(dd)
        // The open/close callback flips alertsOpen rather than setting it, so each call reverses
        // the current state.
        AlertsCard(
            b(dd, "can_config"),
            alerts.value,
            pct.value,
            { pct.value = it },
            digest.value,
            { digest.value = it },
            alertsOpen.value,
            { alertsOpen.value = !alertsOpen.value },
            {
                // A digest of -1 means it is turned off; otherwise its hour is sent too
                val form = mutableMapOf(
                    "price_pct" to pct.value.replace(',', '.'),
                    "digest" to if (digest.value == -1) "0" else "1"
                )
                // digest_hour is added only when the digest is on. A digest of 8 sends digest "1"
                // and digest_hour "8", a digest of -1 sends only digest "0", and a pct of "2,5"
                // goes out as "2.5".
                if (digest.value != -1) {
                    form["digest_hour"] = digest.value.toString()
                }
                // When the action succeeds, the response's result is parsed with obj and replaces
                // alerts.value, which redraws the card with the saved settings.
                runAction(scope, wt("sm2_saved"), StockMovesStockMovesScreenClosure5x1x1x7x1x1(form)) { r ->
                    alerts.value = obj(r.result)
                }
            }
        )
    }
}
