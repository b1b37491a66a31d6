/*
 * Renders the stock-movement screen for one branch: per ingredient it shows the opening balance,
 * each inbound and outbound column with their totals, and the closing balance, in either
 * quantities or money. The main load is keyed on period and warehouse. Its JSON rows become SmRow
 * values, which the search text then filters. Clicking a row fetches that ingredient's movement
 * history once and keeps it in hist until the next main load clears it. The same response feeds
 * the price-increase card, and through a LaunchedEffect it seeds the editable alert fields. The
 * order of SM_IN and SM_OUT drives the headers, export cells and table cells, so all three stay
 * aligned.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DTableHeader
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Inbound column keys in display order. Each key is also a translation suffix ("sm2_" + key) and
 * the lookup key into SmRow.q and SmRow.v.
 */
internal val SM_IN = listOf("in_purchase", "in_transfer", "in_production", "in_surplus")

/**
 * Outbound column keys, used the same way as SM_IN. With the totals, the Out group spans five
 * columns plus one total.
 */
internal val SM_OUT = listOf("out_sales", "out_writeoff", "out_transfer", "out_production", "out_shortage")

/**
 * Width of the name column, shared by the header, the spacer sub-header and each body row so they
 * line up.
 */
internal val NAME_W = 230.dp

/**
 * Width of each numeric column. Group headers span multiples of it.
 */
internal val COL_W = 90.dp

// ══ Screen ══
@Composable
fun StockMovesScreen(ctx: Ctx) {
    // Without a branch, only the placeholder is shown, and the return happens before any screen
    // state is remembered.
    if (ctx.branchId <= 0) { SNoBranch(wt("nav_stock_moves")); return }
    rememberStockInfo()
    val scope = rememberCoroutineScope()
    // Starts on the current month. Period and wh are the keys of rememberLoad below, so changing
    // either one refetches.
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.ThisMonth)) }
    var wh by remember { mutableStateOf("") }
    var money by remember { mutableStateOf(false) }
    var q by remember { mutableStateOf("") }
    // Id of the single expanded row, or null. Opening another row replaces it.
    var open by remember { mutableStateOf<Int?>(null) }
    // Per-ingredient history cache: opening balance paired with its moves. Being a state map,
    // writes from the coroutine in toggle trigger recomposition.
    val hist = remember { mutableStateMapOf<Int, Loadable<Pair<Double, List<SmMove>>>>() }
    // Threshold text as the user edits it, seeded from the loaded alerts.
    var pct by remember { mutableStateOf("") }
    var dg by remember { mutableStateOf(-1) } // -1 when the digest is off, else its hour
    var alertsOpen by remember { mutableStateOf(false) }
    // Last alerts object from the response, used for the card's summary line.
    var alerts by remember { mutableStateOf<JsonObject?>(null) }

    // Each run collapses the open row and drops cached histories, because those were fetched for
    // the previous period or warehouse.
    val (st, reload) = rememberLoad(period, wh) {
        open = null; hist.clear()
        // An empty wh is the all-warehouses choice offered by the picker below.
        Api.get("panel/stock-moves", mapOf(
            "branch_id" to ctx.branchId,
            "from" to period.fromString,
            "to" to period.toString,
            "warehouse" to wh))
    }

    val data = st.loaded?.obj()
    // Re-seeds the alert fields whenever data changes. Example: digest=1 with digest_hour=9 gives
    // dg=9; digest=0 gives dg=-1 whatever the hour.
    LaunchedEffect(data) { data?.let { it.o("alerts")?.let { a -> alerts = a; pct = SF.q(a.d("price_pct")); dg = if (a.i("digest") != 0) a.i("digest_hour") else -1 } } }

    // The q and v maps carry per-column quantities and values, later read with the SM_IN and
    // SM_OUT keys.
    val list = data?.os("rows").orEmpty().map { o ->
        SmRow(o.i("ingredient_id"), o.s("name"), o.s("unit"),
            o.d("start"), o.d("end"), o.d("in"), o.d("out"),
            o.d("start_v"), o.d("end_v"), o.d("in_v"), o.d("out_v"),
            o.numMap("q"), o.numMap("v"))
    }
    // Case-insensitive substring match on the name after trimming. For example "  sug " matches
    // "Brown Sugar"; a blank query keeps every row.
    val nq = q.trim().lowercase()
    val rows = if (nq.isEmpty()) list else list.filter { it.name.lowercase().contains(nq) }

    /** Opens or closes a row's movement history, loading it on first open. */
    fun toggle(r: SmRow) {
        // Clicking the open row again collapses it without touching the cache.
        if (open == r.id) { open = null; return }
        open = r.id
        // Any existing entry is reused, whether loading, loaded or failed. A failed one stays
        // until the main load clears hist.
        if (hist[r.id] != null) return
        // Marked Loading before launching, so a quick second open does not start a duplicate
        // request.
        hist[r.id] = Loadable.Loading
        scope.launch {
            val id = r.id
            // Same endpoint and filters as the main load plus ingredient_id. The period and
            // warehouse are read when the row is clicked.
            val res = Api.get("panel/stock-moves", mapOf(
                "branch_id" to ctx.branchId, "from" to period.fromString,
                "to" to period.toString, "warehouse" to wh, "ingredient_id" to r.id))
            hist[id] = when (res) {
                is ApiResult.Ok -> {
                    val o = res.result.obj()
                    // The pair's first value is the opening balance and its second the moves list;
                    // History reads them in that order.
                    Loadable.Loaded(o.d("start") to
                        (o.os("moves").map { m ->
                            SmMove(m.s("at"), m.s("col"), m.d("qty"), m.d("balance"),
                                m.dn("unit_cost"), m.i("order_id"), m.s("note"))
                        }))
                }
                is ApiResult.Err -> Loadable.Failed(res.message)
            }
        }
    }

    // Export header order: name, unit, start, 4 inbound, in total, 5 outbound, out total, end.
    // That makes 15 columns, matching the cells built in the export lambda.
    val headers = listOf(wt("sm2_c_name"), wt("sm2_c_unit"), wt("sm2_start")) +
        SM_IN.map { wt("sm2_$it") } + listOf(wt("sm2_in")) +
        SM_OUT.map { wt("sm2_$it") } + listOf(wt("sm2_out"), wt("sm2_end"))

    DPage(
        wt("nav_stock_moves"),
        wt("sm2_lead"),
        {
            DPeriodPicker(period, { period = it })
            // The all-warehouses entry comes first, followed by warehouses whose deleted flag
            // reads false.
            DPicker("", listOf("" to wt("sm2_all_wh")) +
                data?.os("warehouses").orEmpty()
                    .filter { it.b("deleted") == false }
                    .map { it.s("id") to it.s("name") },
                wh, { wh = it }, width = 170.dp)
            // Exports the filtered rows in the current money mode. In money mode the unit column
            // holds the currency symbol instead.
            DExportButton("stock-moves", headers) {
                rows.map { r ->
                    val cells = listOf(r.name, if (money) StockInfo.symbol else r.unit,
                        cellValue(money, if (money) r.startV else r.start))
                    cells + SM_IN.map { cellValue(money, if (money) r.v[it] else r.q[it]) } +
                        listOf(cellValue(money, if (money) r.inV else r.inQ)) +
                        SM_OUT.map { cellValue(money, if (money) r.v[it] else r.q[it]) } +
                        listOf(cellValue(money, if (money) r.outV else r.outQ),
                            cellValue(money, if (money) r.endV else r.end))
                }
            }
        }
    ) {
        DLoad(st, reload) {
            // Gates editing and saving in the alerts card.
            val canConfig = ctx.session.can("stock.moves")
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(q, { q = it }, modifier = Modifier.weight(1f), singleLine = true,
                        placeholder = { Text(wt("sm2_search")) })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Switch(money, { money = it })
                        Spacer(Modifier.width(6.dp))
                        Text(wt("sm2_show_money"), color = NQ.gray, fontSize = 12.sp)
                    }
                }

                // ── 2-row header + body ──
                DCard(Modifier.fillMaxWidth(), 12.dp) {
                    val gray = NQ.gray
                    Column {
                        Row {
                            Head(wt("sm2_c_name"), NAME_W, TextAlign.Start, gray)
                            Head(wt("sm2_c_unit"), 60.dp, TextAlign.Start, gray)
                            Head(wt("sm2_start"), COL_W, TextAlign.End, gray)
                            // The In group spans every inbound column plus its total: 90dp × (4+1)
                            // = 450dp. Out spans 90dp × 6 = 540dp.
                            Head(wt("sm2_in"), COL_W * (SM_IN.size + 1), TextAlign.End, STone.ok)
                            Head(wt("sm2_out"), COL_W * (SM_OUT.size + 1), TextAlign.End, NQ.red)
                            Head(wt("sm2_end"), COL_W, TextAlign.End, gray)
                        }
                        Row(Modifier.background(NQ.bg)) {
                            // Blank cell covering name, unit and start, so the sub-labels sit
                            // under the In and Out groups.
                            Sub("", NAME_W + 60.dp + COL_W, TextAlign.Start)
                            for (k in SM_IN) Sub(wt("sm2_$k"), COL_W)
                            Sub(wt("sm2_in"), COL_W, bold = true)
                            for (k in SM_OUT) Sub(wt("sm2_$k"), COL_W)
                            Sub(wt("sm2_out"), COL_W, bold = true)
                            // Blank cell under the End column, keeping the row as wide as the
                            // header.
                            Sub("", COL_W)
                        }
                        HorizontalDivider(color = NQ.border)
                        if (rows.isEmpty()) Text(wt("empty"), color = gray, fontSize = 13.sp,
                            modifier = Modifier.padding(24.dp).fillMaxWidth(),
                            textAlign = TextAlign.Center)
                        for (r in rows) {
                            // The whole row toggles its history; the padding sits inside the
                            // clickable area.
                            Row(Modifier.clickable { toggle(r) }.padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(r.name, modifier = Modifier.width(NAME_W).padding(horizontal = 8.dp),
                                    fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(r.unit, modifier = Modifier.width(60.dp).padding(horizontal = 8.dp),
                                    color = gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Cells follow the same order as the sub-header: start, inbound,
                                // in total, outbound, out total, end.
                                Cell(displayValue(money, if (money) r.startV else r.start))
                                for (k in SM_IN) Cell(displayValue(money, if (money) r.v[k] else r.q[k]))
                                Cell(displayValue(money, if (money) r.inV else r.inQ),
                                    bold = true, color = STone.ok)
                                for (k in SM_OUT) Cell(displayValue(money, if (money) r.v[k] else r.q[k]))
                                Cell(displayValue(money, if (money) r.outV else r.outQ),
                                    bold = true, color = NQ.red)
                                Cell(displayValue(money, if (money) r.endV else r.end), bold = true)
                            }
                            HorizontalDivider(color = NQ.border)
                            // The history opens just under the row's divider. A missing cache
                            // entry is shown as loading.
                            if (open == r.id) History(hist[r.id] ?: Loadable.Loading, r.unit)
                        }
                    }
                }

                if (data != null) PriceUps(data)
                // Save only re-runs the main load, which brings back a fresh alerts object for the
                // summary and fields.
                AlertsCard(canConfig, alerts, pct, { pct = it }, dg, { dg = it }, alertsOpen, { alertsOpen = !alertsOpen }) {
                    reload()
                }
            }
        }
    }
}

/** Top header cell: uppercase, letter-spaced. */
@Composable
internal fun Head(t: String, w: Dp, align: TextAlign, c: Color = NQ.gray) =
    Text(t.uppercase(Locale.forLanguageTag(I18n.lang)),
        modifier = Modifier.width(w).padding(horizontal = 8.dp, vertical = 8.dp),
        textAlign = align, maxLines = 1,
        style = inter(11.sp, FontWeight.SemiBold, c).copy(letterSpacing = 0.4.sp))

/**
 * Second header row cell. It allows two lines for longer labels and is right-aligned by default to
 * match the numeric Cells.
 */
@Composable
internal fun Sub(t: String, w: Dp, align: TextAlign = TextAlign.End, bold: Boolean = false) =
    Text(t, modifier = Modifier.width(w).padding(horizontal = 8.dp, vertical = 6.dp),
        maxLines = 2, textAlign = align,
        style = inter(11.sp, if (bold) FontWeight.SemiBold else FontWeight.Medium,
            NQ.gray))

/**
 * Fixed COL_W, right-aligned, one line, so each value lines up under its Sub label.
 */
@Composable
internal fun Cell(t: String, bold: Boolean = false, color: Color = NQ.black) =
    Text(t, modifier = Modifier.width(COL_W).padding(horizontal = 8.dp),
        textAlign = TextAlign.End, maxLines = 1,
        style = inter(12.5.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, color))

/**
 * Expanded history under a row: a spinner, an error, or a table with the opening balance followed
 * by each move.
 */
@Composable
internal fun History(st: Loadable<Pair<Double, List<SmMove>>>, unit: String) {
    // Six columns with their widths. The histCell calls below repeat these widths and must change
    // together with them.
    val cols = listOf(wt("sm2_c_time") to 140.dp, wt("sm2_c_what") to 170.dp,
        wt("sm2_c_qty") to 90.dp, wt("sm2_c_balance") to 90.dp,
        wt("sm2_c_price") to 90.dp, wt("sm2_c_note") to 380.dp)
    Column(Modifier.background(NQ.bg).padding(start = 24.dp, top = 8.dp, bottom = 8.dp)) {
        when (st) {
            is Loadable.Loading -> CircularProgressIndicator(Modifier.padding(12.dp).size(20.dp),
                color = NQ.tealDark, strokeWidth = 2.dp)
            is Loadable.Failed -> Text(st.message, modifier = Modifier.padding(12.dp),
                style = inter(12.sp, color = NQ.red))
            is Loadable.Loaded -> {
                // column headers
                Row {
                    // Indices 2..4 (quantity, balance, price) are right-aligned; the rest
                    // start-aligned.
                    cols.forEachIndexed { i, (t, w) -> Sub(t, w, if (i in 2..4) TextAlign.End else TextAlign.Start) }
                }
                // opening-balance row
                Row {
                    histCell("", 140.dp)
                    histCell(wt("sm2_start"), 170.dp, bold = true)
                    // The opening balance goes in the balance column, followed by the row's unit.
                    histCell("", 90.dp); histCell(SF.q(st.value.first) + " " + unit, 90.dp, end = true, bold = true)
                    histCell("", 90.dp); histCell("", 380.dp)
                }
                st.value.second.forEach { m ->
                    Row {
                        histCell(m.at, 140.dp)
                        histCell(wt("sm2_${m.col}"), 170.dp)
                        // A positive quantity gets an explicit "+". A negative one is red, while
                        // zero shows unsigned in the ok color. Example: 2.5 → "+2.5", -1 → "-1" in
                        // red.
                        histCell((if (m.qty > 0) "+" else "") + SF.q(m.qty), 90.dp, end = true,
                            color = if (m.qty < 0) NQ.red else STone.ok)
                        histCell(SF.q(m.balance), 90.dp, end = true)
                        // Blank when the move has no unit cost.
                        histCell(m.unitCost?.let { SF.f2(it) } ?: "", 90.dp, end = true)
                        // A non-zero order id is prefixed with "#" and joined to the note with " ·
                        // ", skipping empty parts. Example: order 42 with no note gives "#42".
                        histCell(listOf(if (m.orderId != 0) "#" + m.orderId else "", m.note)
                            .filter { it.isNotEmpty() }.joinToString(" · "), 380.dp)
                    }
                }
            }
        }
    }
}

/** Card listing purchase price increases. */
@Composable
internal fun PriceUps(d: JsonObject) {
    // The title shows how many increases came back.
    val ups = d.os("price_ups")
    SCard(wt("sm2_price_ups") + " (" + ups.size + ")") {
        if (ups.isEmpty()) {
            // When there are none, the text cites the current threshold from the alerts object.
            Text(wt("sm2_price_none", SF.q(d.o("alerts").d("price_pct"))),
                style = inter(13.sp, color = NQ.gray))
            return@SCard
        }
        val cols = listOf(
            Col(wt("sm2_c_time"), 1f), Col(wt("sm2_c_name"), 1.4f),
            Col(wt("sm2_c_was"), 1f, true), Col(wt("sm2_c_now"), 1f, true),
            Col(wt("sm2_c_pct"), 0.6f, true), Col(wt("sm2_c_supplier"), 1.2f),
            Col(wt("sm2_c_low_margin"), 0.8f, true))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .border(1.dp, NQ.border, RoundedCornerShape(8.dp))) {
            DTableHeader(cols)
            for (u in ups) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                    tcell(u.s("at"), 1f); tcell(u.s("name"), 1.4f)
                    tcell(SF.f2(u.d("old")) + " " + StockInfo.symbol + "/" + u.s("unit"), 1f, true)
                    tcell(SF.f2(u.d("new")) + " " + StockInfo.symbol + "/" + u.s("unit"), 1f, true)
                    // The percentage is rounded to a whole number, e.g. 12.6 → "+13%".
                    tcell("+" + Math.round(u.d("pct")) + "%", 0.6f, true, color = NQ.red)
                    tcell(u.s("supplier"), 1.2f)
                    // Zero low-margin count shows a dash in black; any other count is shown in
                    // red.
                    tcell(u.i("low_margin").let { if (it != 0) it.toString() else "—" }, 0.8f, true,
                        if (u.i("low_margin") != 0) NQ.red else NQ.black)
                }
                HorizontalDivider(color = NQ.border)
            }
        }
    }
}

/** Collapsible card with the price alert threshold and digest hour settings. */
@Composable
internal fun AlertsCard(
    canConfig: Boolean, alerts: JsonObject?, pct: String, onPct: (String) -> Unit,
    digest: Int, onDigest: (Int) -> Unit, open: Boolean, onToggle: () -> Unit, onSave: () -> Unit
) {
    // A missing alerts object becomes an empty one, so the reads below need no null checks.
    val a = alerts ?: JsonObject()
    val pct0 = SF.q(a.d("price_pct"))
    // Formats the digest hour with two digits, e.g. 9 → "09:00", or uses the off label when the
    // digest is disabled.
    val hour = if (a.i("digest") != 0) "%02d:00".format(a.i("digest_hour")) else wt("sm2_off")
    DCard(Modifier.fillMaxWidth(), 16.dp) {
        SDisclosure(wt("sm2_alerts") + ": " + wt("sm2_alerts_sum", pct0, hour),
            open, onToggle, inter(14.sp, FontWeight.SemiBold, NQ.black)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(pct, onPct, enabled = canConfig, singleLine = true,
                    label = { Text(wt("sm2_c_pct")) }, modifier = Modifier.width(140.dp))
                // dg of -1 shows as empty. Any text that is not an integer, including empty, maps
                // back to -1, so non-numeric input does not stay in the field.
                OutlinedTextField(if (digest >= 0) digest.toString() else "",
                    { onDigest(it.toIntOrNull() ?: -1) }, enabled = canConfig, singleLine = true,
                    placeholder = { Text(wt("sm2_off")) }, modifier = Modifier.width(120.dp))
                // Users without the permission see the fields disabled and no save button.
                if (canConfig) Button(onClick = onSave) { Text(wt("sm2_save")) }
            }
        }
    }
}

/** Export cell: money as f2, quantities as q. */
internal fun cellValue(money: Boolean, x: Double?): String =
    if (money) SF.f2(x ?: 0.0) else SF.q(x ?: 0.0)

/** Table cell text; a dash for zero values, quantities rounded to 3 decimals. */
internal fun displayValue(money: Boolean, x: Double?): String {
    // Quantities are rounded to 3 decimals before the zero test, so 0.0004 (0.4 rounds to 0) shows
    // a dash and 1.23456 shows as 1.235. Money compares exactly.
    val v = x ?: 0.0
    return if (money) { if (v != 0.0) SF.f2(v) else "—" }
    else { val r = Math.round(v * 1000) / 1000.0; if (r != 0.0) SF.q(r) else "—" }
}

/**
 * Weighted table cell. Start padding of 12dp applies only to start-aligned cells of weight 1.2,
 * which is the supplier column here.
 */
@Composable
internal fun RowScope.tcell(t: String, w: Float, end: Boolean = false,
    color: Color = NQ.black) = Text(t, Modifier
    .weight(w).padding(start = if (!end && w == 1.2f) 12.dp else 0.dp),
    maxLines = 1, textAlign = if (end) TextAlign.End else TextAlign.Start,
    style = inter(13.sp, color = color))

/**
 * Fixed-width history cell that truncates with an ellipsis, so a long note cannot push the row
 * wider.
 */
@Composable
internal fun histCell(t: String, w: Dp, end: Boolean = false, bold: Boolean = false,
    color: Color = NQ.text2) = Text(t,
    modifier = Modifier.width(w).padding(horizontal = 8.dp, vertical = 4.dp),
    maxLines = 1, overflow = TextOverflow.Ellipsis,
    textAlign = if (end) TextAlign.End else TextAlign.Start,
    style = inter(12.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, color))
