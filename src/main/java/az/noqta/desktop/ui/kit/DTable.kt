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
 * rows keyed by [rowKey], each cell drawn by [cell] (row, column). A title whose column has a key in
 * [sortKeys] sorts on click through [onSort]; [sortKey]/[sortAsc] mark the current order.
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
    fun align(i: Int) = if (columnFractions[i].second == Align.End) Alignment.CenterEnd else Alignment.CenterStart
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(NQ.white)
        .border(1.dp, NQ.border, RoundedCornerShape(12.dp))) {
        Row(Modifier.fillMaxWidth().background(NQ.grayLight).padding(horizontal = 14.dp, vertical = 9.dp)) {
            columns.forEachIndexed { i, t ->
                val k = sortKeys.getOrNull(i)?.takeIf { it.isNotEmpty() }
                Box(Modifier.weight(columnFractions[i].first).then(if (k != null) Modifier.clickable { onSort(k) } else Modifier),
                    contentAlignment = align(i)) {
                    Text(t + if (k != null && k == sortKey) (if (sortAsc) " ↑" else " ↓") else "", maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = inter(11.sp, FontWeight.SemiBold, NQ.gray))
                }
            }
        }
        for (r in 0 until rowCount) key(rowKey(r)) {
            HorizontalDivider(color = NQ.border)
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                columns.indices.forEach { c -> Box(Modifier.weight(columnFractions[c].first), contentAlignment = align(c)) { cell(r, c) } }
            }
        }
    }
}
