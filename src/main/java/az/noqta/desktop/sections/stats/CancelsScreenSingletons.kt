/*
 * Builds one composable from a JSON payload: the "sum_out" and "sum_in" fields feed the money
 * tiles, and the "rows" collection decides the rest of the layout. The same rows feed the count
 * tile, the empty check and the table, so all three always agree.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonElement

// Stats body for the write-offs report: summary tiles, then either an empty card
// or the per-reason / per-person aggregates followed by the detailed table.
internal val cancelsStatsContent: @Composable (JsonElement) -> Unit = { j ->
    val d = obj(j)
    val rows = os(d, "rows")
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The count tile uses rows.size rather than a count field from the payload, so three rows
        // show "3".
        STiles(
            listOf(
                wt("wo_sum_out") to moneyAzn(d(d, "sum_out")),
                wt("wo_sum_in") to moneyAzn(d(d, "sum_in")),
                wt("wo_count") to rows.size.toString(),
            )
        )
        // With no rows, the aggregates and the table are skipped, even if "by_reason" or
        // "by_person" hold entries.
        if (rows.isEmpty()) {
            SCard {
                SEmpty(wt("wo_none"), Icons.Outlined.DeleteOutline, 120.dp)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both panels take weight 1f, so the Row splits its width evenly between them.
                Agg(wt("wo_by_reason"), os(d, "by_reason"), Modifier.weight(1f))
                Agg(wt("wo_by_person"), os(d, "by_person"), Modifier.weight(1f))
            }
            SCard(wt("wo_report_title")) {
                // Each element of rows is mapped through woCells, so the table rows keep the order
                // of rows.
                STable(woCols(), rows.map(::woCells))
            }
        }
    }
}
