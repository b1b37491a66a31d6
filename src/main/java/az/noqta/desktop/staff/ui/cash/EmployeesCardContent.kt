/*
 * Shows each employee's shift takings either as a six-column table or as compact stacked rows,
 * depending on the available width. Both layouts read the same fields from each CashEmpDto, and
 * both take the name and tips text from ShiftEmployees. The card figure always combines card and
 * online payments, and amounts are formatted with formatAzn.
 */
package az.noqta.desktop.staff.ui.cash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.CashEmpDto
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
internal fun BoxWithConstraintsScope.EmployeesCardContent(list: List<CashEmpDto>) {
    // The layout is chosen from the width of the enclosing BoxWithConstraints. For example, 700dp
    // gives the table and 600dp gives the stacked rows.
    if (maxWidth >= 620.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                // Header weights must match the data-row weights so that the columns line up. The
                // weights sum to 8.1, so the name column gets about 2.6/8.1, or roughly 32%, of
                // the row width.
                EmpCell(tr("desk_emp_col_name"), 2.6f, true, ellipsis = true)
                EmpCell(tr("desk_emp_col_bills"), 0.8f, true)
                EmpCell(tr("desk_emp_col_cash"), 1.2f, true)
                EmpCell(tr("desk_emp_col_card"), 1.2f, true)
                EmpCell(tr("desk_emp_col_tips"), 1.0f, true)
                EmpCell(tr("desk_emp_col_total"), 1.3f, true)
            }
            // A divider is drawn before every row, including the first, which separates it from
            // the header. An empty list shows only the header.
            list.forEach { e ->
                HorizontalDivider(color = NQ.border)
                Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The text comes from ShiftEmployees.name, but it turns grey whenever the
                    // employee's own name field is null or blank.
                    EmpCell(ShiftEmployees.name(e), 2.6f,
                        color = if (e.name.isNullOrBlank()) NQ.gray else NQ.black, ellipsis = true)
                    EmpCell(e.orders.toString(), 0.8f)
                    EmpCell(formatAzn(e.cash), 1.2f)
                    // Card and online are summed into one column. For example, card 10 and online
                    // 5 are shown as formatAzn(15).
                    EmpCell(formatAzn(e.card + e.online), 1.2f)
                    // Tips of zero or less are greyed out.
                    EmpCell(ShiftEmployees.tips(e), 1.0f,
                        color = if (e.tips > 0) NQ.black else NQ.gray)
                    EmpCell(formatAzn(e.total), 1.3f, bold = true, color = NQ.tealText)
                }
            }
        }
    } else {
        // narrow — compact stacked rows
        Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Here dividers go only between entries (i > 0), so an empty list renders nothing at
            // all.
            list.forEachIndexed { i, e ->
                if (i > 0) HorizontalDivider(color = NQ.border)
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the name take the leftover width, keeping the total
                        // pinned to the right. The name can wrap to two lines before it is
                        // ellipsised.
                        Text(
                            ShiftEmployees.name(e),
                            style = inter(14.sp, FontWeight.Medium,
                                if (e.name.isNullOrBlank()) NQ.gray else NQ.black),
                            modifier = Modifier.weight(1f),
                            maxLines = 2, overflow = TextOverflow.Ellipsis
                        )
                        Text(formatAzn(e.total),
                            style = inter(15.sp, FontWeight.Bold, NQ.tealText),
                            maxLines = 1)
                    }
                    // The table columns are folded into one grey line, reusing the header labels
                    // and separating the fields with middle dots.
                    Text(
                        "${tr("desk_emp_col_bills")} ${e.orders} · ${tr("desk_emp_col_cash")} ${formatAzn(e.cash)} · " +
                            "${tr("desk_emp_col_card")} ${formatAzn(e.card + e.online)} · ${tr("desk_emp_col_tips")} ${ShiftEmployees.tips(e)}",
                        style = inter(12.sp, color = NQ.gray)
                    )
                }
            }
        }
    }
}

/** One cell of the employees table; [header] cells are small and grey. */
@Composable
private fun RowScope.EmpCell(text: String, weight: Float, header: Boolean = false, bold: Boolean = false,
                             color: androidx.compose.ui.graphics.Color = NQ.black, ellipsis: Boolean = false) {
    // Cells with ellipsis are cut to one line. Other cells may wrap without limit and clip any
    // overflow, and the 6dp end padding keeps neighbouring columns apart.
    Text(text, Modifier.weight(weight).padding(end = 6.dp), maxLines = if (ellipsis) 1 else Int.MAX_VALUE,
        overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
        style = if (header) inter(12.sp, FontWeight.Medium, NQ.gray) else inter(13.5.sp, if (bold) FontWeight.Bold else FontWeight.Normal, color))
}
