package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.draw.drawBehind
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** [DTable] — a bordered table: the [cols] heading, then one row of texts per entry of [rows]. */
@Composable
fun DTable(cols: List<Col>, rows: List<List<String>>) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, NQ.border, RoundedCornerShape(12.dp))) {
        DTableHeader(cols)
        rows.forEach { r ->
            HorizontalDivider(color = NQ.border)
            Row(Modifier.fillMaxWidth().background(NQ.white).padding(horizontal = 14.dp, vertical = 9.dp)) {
                cols.forEachIndexed { i, c ->
                    Text(r.getOrElse(i) { "" }, Modifier.weight(c.weight), maxLines = 1, overflow = TextOverflow.Ellipsis,
                        textAlign = if (c.end) TextAlign.End else TextAlign.Start, style = inter(13.sp, color = NQ.text2))
                }
            }
        }
    }
}

/**
 * [DTable] with composable cells: [columns] titles sized and aligned by [columnFractions], [rowCount]
 * rows keyed by [rowKey], each cell drawn by [cell] (row, column). A column narrower than its widest
 * cell gets that width (titles may shorten) and the others share the rest. A title whose column has a key in [sortKeys]
 * sorts on click through [onSort]; [sortKey]/[sortAsc] mark the current order.
 */
@Composable
fun DTable(
    columns: List<String>,
    columnFractions: List<Pair<Float, Align>>,
    sortKey: String?,
    sortAsc: Boolean,
    onSort: (String) -> Unit,
    rowCount: Int,
    rowKey: (Int) -> Any,
    cell: @Composable (Int, Int) -> Unit,
    sortKeys: List<String> = emptyList(),
) {
    val n = columns.size
    fun align(i: Int) = if (columnFractions[i].second == Align.End) Alignment.CenterEnd else Alignment.CenterStart
    val rowEnds = remember { ArrayList<Int>() }
    Layout(
        content = {
            columns.forEachIndexed { i, t ->
                val k = sortKeys.getOrNull(i)?.takeIf { it.isNotEmpty() }
                Box(Modifier.then(if (k != null) Modifier.clickable { onSort(k) } else Modifier)
                    .padding(horizontal = 7.dp, vertical = 9.dp), contentAlignment = align(i)) {
                    Text(t + if (k != null && k == sortKey) (if (sortAsc) " ↑" else " ↓") else "", maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = inter(11.sp, FontWeight.SemiBold, NQ.gray))
                }
            }
            for (r in 0 until rowCount) key(rowKey(r)) {
                for (c in 0 until n) Box(Modifier.padding(horizontal = 7.dp, vertical = 8.dp), contentAlignment = align(c)) { cell(r, c) }
            }
        },
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp)).drawBehind {
                if (rowEnds.isNotEmpty()) drawRect(NQ.grayLight, size = Size(size.width, rowEnds[0].toFloat()))
                rowEnds.dropLast(1).forEach { y -> drawLine(NQ.border, Offset(0f, y.toFloat()), Offset(size.width, y.toFloat())) }
            },
    ) { ms, cons ->
        val rows = ms.chunked(n)
        val need = IntArray(n) { c -> rows.drop(1).maxOfOrNull { it[c].minIntrinsicWidth(Constraints.Infinity) } ?: 0 }
        val fixed = BooleanArray(n)
        val w = IntArray(n)
        var settled = false
        while (!settled) {
            settled = true
            val free = cons.maxWidth - (0 until n).filter { fixed[it] }.sumOf { need[it] }
            val share = (0 until n).filter { !fixed[it] }.sumOf { columnFractions[it].first.toDouble() }
            for (c in 0 until n) {
                w[c] = if (fixed[c]) need[c] else (free.coerceAtLeast(0) * columnFractions[c].first / share).toInt()
                if (!fixed[c] && w[c] < need[c]) { fixed[c] = true; settled = false }
            }
        }
        val ps = rows.map { r -> r.mapIndexed { c, m -> m.measure(Constraints(w[c], w[c], 0, Constraints.Infinity)) } }
        val hs = ps.map { r -> r.maxOf { it.height } }
        rowEnds.clear(); hs.runningReduce(Int::plus).forEach { rowEnds += it }
        layout(cons.maxWidth, hs.sum()) {
            var y = 0
            ps.forEachIndexed { i, r ->
                var x = 0
                r.forEachIndexed { c, p -> p.place(x, y + (hs[i] - p.height) / 2); x += w[c] }
                y += hs[i]
            }
        }
    }
}
