package az.noqta.desktop.sections.stock

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.touchScroll

// The count grid lays out the column headers, the count lines filtered by the search text
// and a scrollbar. Book, difference and amount columns are shown only when the count shows book values.
@Composable
private fun CountGrid(c: ScCount, facts: Map<Int, String>, search: String, onFact: (Int, String) -> Unit) {
    // The header row and each line must agree on this order and these widths, so book, difference
    // and amount appear or vanish together with showBook. The ingredient column has no width and
    // takes the remaining space.
    val cols = buildList {
        add(CountColumn(wt("techcard_ingredient"), null, end = false))
        add(CountColumn(wt("sc_col_unit"), 80.dp, end = false))
        if (c.showBook) add(CountColumn(wt("sc_col_book"), 110.dp, end = true))
        add(CountColumn(wt("sc_col_fact"), 140.dp, end = true))
        if (c.showBook) {
            add(CountColumn(wt("sc_col_diff"), 110.dp, end = true))
            add(CountColumn(wt("sc_col_amount"), 130.dp, end = true))
        }
    }
    // Blank or whitespace-only search shows every line; otherwise matching is a case-insensitive
    // substring test on the trimmed text, so "  Sug " matches "Brown sugar".
    val n = search.trim().lowercase()
    val lines = if (n.isEmpty()) c.lines else c.lines.filter { it.name.lowercase().contains(n) }
    // Only a count whose status is exactly "draft" is treated as a draft when the lines are built.
    val draft = c.status == "draft"

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .border(1.dp, NQ.border, RoundedCornerShape(10.dp))
            .background(NQ.white)
    ) {
        Row(Modifier.fillMaxWidth().background(NQ.grayLight).padding(vertical = 9.dp)) {
            cols.forEach { col -> cell(col.w) { STh(col.t, Modifier.fillMaxWidth(), col.end) } }
        }
        val ls = rememberLazyListState()
        Box {
            // The same list state drives touch scrolling and the scrollbar, so both stay in step.
            LazyColumn(Modifier.touchScroll(ls), state = ls) {
                lazyLines(lines, draft, facts, c, onFact)
            }
            VerticalScrollbar(
                rememberScrollbarAdapter(ls),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

/**
 * A null width marks the flexible column; end selects end alignment for numeric columns.
 */
private data class CountColumn(val t: String, val w: Dp?, val end: Boolean)
