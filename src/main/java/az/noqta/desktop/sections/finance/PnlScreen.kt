/*
 * Fetches a profit-and-loss statement for a range of months and shows it as a table with one
 * column per month plus a total column. PnlScreen holds the range and scope state, and
 * rememberLoad reloads whenever any of them changes. Each response goes through parsePnl, and
 * pnlRows fixes the row order and style. cellText turns each row and column pair into text and a
 * negative flag. Both PnlTable and the export button call cellText, so exported cells read the
 * same as the ones on screen.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.dbl
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.money
import az.noqta.desktop.ui.kit.rememberLoad
import az.noqta.desktop.ui.kit.touchHScroll
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Each key in the object becomes one entry, and its value is passed through dbl.
 */
private fun monthMap(o: JsonObject): Map<String, Double> =
    o.entrySet().associate { it.key to dbl(it.value) }

/**
 * Lines are keyed by line name. otherIncome and expenses stay lists of name and month-map pairs in
 * the order they arrive, and pnlRows inserts them in that order.
 */
internal fun parsePnl(o: JsonObject): PnlData = PnlData(
    months = o.a("months").map { it.str() },
    lines = o.o("lines").entrySet().associate { it.key to monthMap(it.value.obj()) },
    otherIncome = o.os("other_income").map { it.s("name") to monthMap(it.o("m")) },
    expenses = o.os("expenses").map { it.s("name") to monthMap(it.o("m")) },
    canAll = o.b("can_all"),
)

// Builds the statement rows in display order.
private fun pnlRows(d: PnlData): List<PRow> {
    // A missing line key becomes an empty map through orEmpty. The row is still listed: sumOf then
    // yields 0.0, so money rows show "—" and the bills row shows "0".
    val l = d.lines
    val r = mutableListOf<PRow>()
    r += PRow(wt("fin_p_revenue"), l["revenue"].orEmpty(), PStyle.Plain)
    r += PRow("− " + wt("fin_p_returns"), l["returns"].orEmpty(), PStyle.Sub)
    // There can be any number of other-income rows, and they always sit between returns and the
    // income subtotal.
    for ((n, m) in d.otherIncome) r += PRow("+ $n", m, PStyle.Sub)
    r += PRow(wt("fin_p_income"), l["income"].orEmpty(), PStyle.Sum)
    r += PRow("− " + wt("fin_p_cogs"), l["cogs"].orEmpty(), PStyle.Sub)
    r += PRow("− " + wt("fin_p_staff_meals"), l["staff_meals"].orEmpty(), PStyle.Sub)
    r += PRow("− " + wt("fin_p_writeoffs"), l["writeoffs"].orEmpty(), PStyle.Sub)
    r += PRow("± " + wt("fin_p_stocktake"), l["stocktake"].orEmpty(), PStyle.Sub)
    r += PRow(wt("fin_p_gross"), l["gross"].orEmpty(), PStyle.Sum)
    r += PRow("− " + wt("fin_p_labor"), l["labor"].orEmpty(), PStyle.Sub)
    for ((n, m) in d.expenses) r += PRow("− $n", m, PStyle.Sub)
    r += PRow(wt("fin_p_profit"), l["profit"].orEmpty(), PStyle.Total)
    // The margin and reference-heading rows carry no values. cellText derives the margin from the
    // income and profit lines, and heading rows get empty text.
    r += PRow(wt("fin_p_margin"), emptyMap(), PStyle.Pct)
    r += PRow(wt("fin_p_ref"), emptyMap(), PStyle.Head)
    r += PRow(wt("fin_p_purchases"), l["purchases"].orEmpty(), PStyle.Ref)
    r += PRow(wt("fin_p_bills"), l["bills"].orEmpty(), PStyle.RefN)
    return r
}

/**
 * Magnitudes below 0.005 show "—", so 0.004 or −0.003 print as a dash. For other values the sign
 * is prefixed to money of the absolute value, so −1500.0 becomes "−" plus money(1500.0).
 */
private fun amt(v: Double): String =
    if (kotlin.math.abs(v) < 0.005) "—" else (if (v < 0) "−" else "") + money(kotlin.math.abs(v))

// A month column takes that month's value; the total column (null) sums all months.
private fun PnlData.sumOf(vals: Map<String, Double>, m: String?): Double =
    if (m != null) vals[m] ?: 0.0 else months.sumOf { vals[it] ?: 0.0 }

/**
 * The same function feeds the table and the export, so both show identical text. The flag only
 * drives red colouring in the table.
 */
private fun PnlData.cellText(r: PRow, m: String?): Pair<String, Boolean> {
    // returns (text, isNegative)
    return when (r.style) {
        PStyle.Head -> "" to false
        PStyle.Pct -> {
            // Income and profit are summed over the same column, so the total column gives the
            // margin of the whole range. Example: profit 333 on income 2000 gives 166.5 per mille,
            // which rounds to 167 and shows "16.7%". Profit 500 gives 25.0, which is trimmed to
            // "25%".
            val inc = sumOf(lines["income"].orEmpty(), m)
            val p = sumOf(lines["profit"].orEmpty(), m)
            // Zero income would divide by zero, so a dash is shown instead.
            if (inc == 0.0) "—" to false
            else {
                val pct = Math.round(p / inc * 1000) / 10.0
                // Locale.US fixes the decimal point, so the ".0%" replacement matches.
                String.format(Locale.US, "%.1f%%", pct).replace(".0%", "%") to (pct < 0)
            }
        }
        else -> {
            val v = sumOf(r.values, m)
            // Bills are rounded to a whole count with no money formatting. Among value rows, only
            // a negative Total row is flagged.
            if (r.style == PStyle.RefN) java.lang.Math.round(v).toString() to false
            else amt(v) to (r.style == PStyle.Total && v < 0)
        }
    }
}

@Composable
fun PnlScreen(ctx: Ctx) {
    // Default: last 6 months ending this month.
    val first = DDate.today().withDayOfMonth(1)
    // The default range spans six months: the month five months back, through the current month.
    var from by remember { mutableStateOf(finMonthKey(first.minusMonths(5))) }
    var to by remember { mutableStateOf(finMonthKey(DDate.today())) }
    // false means the context's branch only. The toggle for it appears only when the loaded
    // response reports canAll.
    var all by remember { mutableStateOf(false) }

    // Reloads whenever the period or scope changes.
    val (state, reload) = rememberLoad(from, to, all) {
        // The scope turns into the literal "all" or the context's branch id.
        Api.get("panel/pnl", mapOf(
            "branch_id" to (if (all) "all" else ctx.branchId),
            "from" to from, "to" to to), 90)
    }
    // This is null whenever state has no loaded value. In that case only the month pickers render,
    // with no scope toggle or export.
    val d = state.loaded?.obj()?.let(::parsePnl)

    DPage(ctx.title,
        actions = {
            FinMonthPicker(from) { from = it }
            Text("—", style = inter(13.sp, color = NQ.faint))
            FinMonthPicker(to) { to = it }
            if (d?.canAll == true)
                FinSeg(listOf(false to wt("fin_scope_branch"), true to wt("fin_scope_all")), all) { all = it }
            if (d != null) {
                // The trailing null is the total column, matching the table's columns.
                val cols = d.months + listOf<String?>(null)
                val header = listOf("") + d.months.map { finMonthName(it) } + wt("fin_total")
                // The export rows are built only when the lambda is invoked. They take the text
                // half of cellText and drop the negative flag.
                val rowsFn = remember(d, cols) {
                    { pnlRows(d).map { r -> listOf(r.label) + cols.map { m -> d.cellText(r, m).first } } }
                }
                DExportButton("pnl", header, rowsFn)
            }
        },
    ) {
        // The table parses the data itself, independently of d above.
        DLoad(state, reload) { data -> PnlTable(parsePnl(data.obj())) }
    }
}

@Composable
private fun PnlTable(d: PnlData) {
    val rows = pnlRows(d)
    val cols = d.months + listOf<String?>(null)
    val hs = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Label column takes the remaining width (at least 260dp); numeric columns are fixed at 120dp.
    val labelW = maxOf(260.dp, maxWidth - 2.dp - 120.dp * cols.size - 28.dp)
    val totalW = labelW + 120.dp * cols.size + 28.dp
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
        .border(1.dp, NQ.border, RoundedCornerShape(10.dp)).background(NQ.white)) {
        // hs is shared with the scrollbar below, so dragging either one moves the other.
        Box(Modifier.fillMaxWidth().touchHScroll(hs)) {
        Column {
        // header
        Row(Modifier.width(totalW).background(NQ.grayLight).padding(horizontal = 14.dp, vertical = 9.dp)) {
            // The spacer lines the headers up over the numeric columns.
            Spacer(Modifier.width(labelW))
            // The null column gets the total label.
            for (m in cols) Text((m?.let(::finMonthName) ?: wt("fin_total")).uppercase(Locale.ROOT),
                Modifier.width(120.dp), textAlign = TextAlign.End, maxLines = 1,
                style = inter(11.sp, FontWeight.SemiBold, NQ.gray).copy(letterSpacing = 0.3.sp))
        }
        for (r in rows) {
            // A divider is drawn before every row, which also separates the header from the first
            // row.
            HorizontalDivider(Modifier.width(totalW), color = NQ.border)
            val bg = when (r.style) {
                PStyle.Total -> NQ.teal50
                PStyle.Sum -> NQ.grayLight.copy(alpha = 0.6f)
                PStyle.Head -> NQ.grayLight
                else -> NQ.white
            }
            Row(Modifier.width(totalW).background(bg).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Subtotals, the total and headings get semibold labels. Sub and reference rows
                // get the softer text colour.
                val strong = r.style in setOf(PStyle.Sum, PStyle.Total, PStyle.Head)
                val c = when { r.style in setOf(PStyle.Sub, PStyle.Ref, PStyle.RefN) -> NQ.text2
                               else -> NQ.black }
                // Only Sub rows are indented, which sets them under their subtotal.
                Text(r.label, Modifier.width(labelW).padding(start = if (r.style == PStyle.Sub) 14.dp else 0.dp),
                    style = inter(13.sp, if (strong) FontWeight.SemiBold else FontWeight.Normal, c),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Heading rows show only their label, with no cells.
                if (r.style != PStyle.Head) {
                    for (m in cols) {
                        val (t, neg) = d.cellText(r, m)
                        // The total column is bold in every row, not just in subtotals.
                        val bold = r.style == PStyle.Sum || r.style == PStyle.Total || m == null
                        Text(t, Modifier.width(120.dp), textAlign = TextAlign.End, maxLines = 1,
                            style = inter(13.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal,
                                if (neg) NQ.red else NQ.black))
                    }
                }
            }
        }
        }
        }
        // The scrollbar sits outside the scrolled box, so it stays full-width and visible while
        // the table scrolls.
        HorizontalScrollbar(rememberScrollbarAdapter(hs), Modifier.fillMaxWidth().padding(2.dp))
    }
    }
}
