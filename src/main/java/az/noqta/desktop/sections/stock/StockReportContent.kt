/*
 * Renders a stock report from data the caller has already loaded: KPI cards from the dd object, a
 * segmented switch bound to view, then either the stock-count table or the ingredient table, and a
 * closing hint. The view, sort and asc states belong to the caller; this function only reads them
 * and writes new values on clicks. Rows are drawn in the order they are passed, so changing sort
 * or asc here does not reorder anything by itself.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.DKpi
import az.noqta.desktop.ui.kit.DTableHeader
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

/** KPI cards, view switch (all / soon / dead / counts), the selected
 * view's table and a closing hint. */
@Composable
internal fun StockReportContent(
    counts: List<JsonObject>,
    rows: List<RepRow>,
    dd: JsonObject,
    view: MutableState<String>,
    sort: MutableState<Int>,
    asc: MutableState<Boolean>,
    dl: (Double?) -> String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        DKpi(wt("rp_st_value"), sm(d(dd, "value")), Modifier.weight(1f))
        DKpi(wt("rp_st_dead"), sm(d(dd, "dead_value")), Modifier.weight(1f), tone = STone.warn)
        DKpi(wt("rp_st_negative"), "${i(dd, "negative")}", Modifier.weight(1f), tone = NQ.red)
        // This shows the number of stock-count entries, whatever view is selected.
        DKpi(wt("rp_st_counts"), "${counts.size}", Modifier.weight(1f), tone = STone.purple)
    }
    SSegmented(
        listOf(
            "all" to wt("rp_st_all"),
            "soon" to wt("rp_st_soon"),
            "dead" to wt("rp_st_dead"),
            "counts" to wt("rp_st_counts"),
        ),
        view.value
    ) { view.value = it }

    // Only "counts" switches tables; "all", "soon" and "dead" all use the same rows table, and
    // rows is not filtered here by view.
    if (view.value == "counts") {
        if (counts.isEmpty()) Text(wt("rp_st_no_counts"), style = inter(13.sp, color = NQ.gray))
        else {
            val cols = listOf(
                Col(wt("pr_day"), 1.4f), Col(wt("rp_st_lines"), 0.7f, true),
                Col(wt("rp_st_shortage"), 1.0f, true), Col(wt("rp_st_surplus"), 1.0f, true),
                Col(wt("rp_st_net"), 1.0f, true),
            )
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(10.dp)).background(NQ.white)
            ) {
                DTableHeader(cols)
                // Each count object becomes one row followed by a divider, including after the
                // last row.
                counts.forEach { c ->
                    val sh = d(c, "shortage"); val su = d(c, "surplus"); val net = d(c, "net")
                    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                        // The day column joins the at and id fields with a separator, for example
                        // "at · №17" for id 17.
                        RCell(s(c, "at") + " " + "·" + " " + "№" + i(c, "id"), 1.4f)
                        RCell("${i(c, "lines")}", 0.7f, true)
                        // A zero shortage shows a dash in black; any other value gets a leading
                        // minus sign and is red. The surplus cell below follows the same pattern
                        // with a plus sign and the ok tone.
                        RCell(if (sh != 0.0) "−" + sm(sh) else "—", 1.0f, true, if (sh != 0.0) NQ.red else NQ.black)
                        RCell(if (su != 0.0) "+" + sm(su) else "—", 1.0f, true, if (su != 0.0) STone.ok else NQ.black)
                        // Only positive nets get an added "+". A net of 0 shows no sign and uses
                        // the ok tone because only net < 0 turns red.
                        RCell((if (net > 0) "+" else "") + sm(net), 1.0f, true, if (net < 0) NQ.red else STone.ok)
                    }
                    HorizontalDivider(color = NQ.border)
                }
            }
        }
    } else {
        if (rows.isEmpty()) Text(wt("pr_none"), style = inter(13.sp, color = NQ.gray))
        else {
            val cols = listOf(
                Col(wt("rp_ingredient"), 1.8f), Col(wt("rp_st_qty"), 1.0f, true),
                Col(wt("rp_st_price"), 1.0f, true), Col(wt("rp_st_value"), 1.0f, true),
                Col(wt("rp_st_daily"), 0.9f, true), Col(wt("rp_st_days_left"), 0.9f, true),
                Col(wt("rp_st_last"), 1.1f, true),
            )
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(10.dp)).background(NQ.white)
            ) {
                // The current values are read once for the header, while the click lambda reads
                // sort.value again when it runs.
                val sortCol = sort.value; val ascending = asc.value
                // Clicking the active column flips the direction; a new column starts ascending only for the first one.
                SSortHeader(cols, sortCol, ascending) { h -> if (sort.value == h) asc.value = !asc.value else { sort.value = h; asc.value = h == 0 } }
                rows.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1.8f)) {
                            Text(r.name, style = inter(13.sp, color = NQ.black))
                            // A dead row gets a second, smaller line under the ingredient name.
                            if (r.dead) Text(wt("rp_st_dead_mark"), style = inter(11.sp, color = NQ.gray))
                        }
                        RCell(SF.q(r.qty) + " " + r.unit, 1.0f, true,
                            if (r.qty < -0.0005) NQ.red else NQ.black)
                        RCell(sm(r.price), 1.0f, true)
                        RCell(sm(r.value), 1.0f, true)
                        // A daily usage of exactly 0.0 shows a dash instead of a number.
                        RCell(if (r.daily != 0.0) SF.q(r.daily) else "—", 0.9f, true)
                        // The right-hand side still calls the lambda parameter dl, because the
                        // local val is not in scope inside its own initializer. From here on in
                        // the row, dl names the resulting text.
                        val dl = dl(r.daysLeft)
                        // A null daysLeft stays black. Any value of 3 or less turns red, including
                        // 0 and negative values.
                        RCell(dl, 0.9f, true, if (r.daysLeft != null && r.daysLeft!! <= 3) NQ.red else NQ.black)
                        RCell(r.last, 1.1f, true, NQ.text2)
                    }
                    HorizontalDivider(color = NQ.border)
                }
            }
        }
    }
    // The hint appears under every view, even when the table is empty.
    Text(wt("rp_st_hint"), style = inter(12.sp, color = NQ.gray))
}
