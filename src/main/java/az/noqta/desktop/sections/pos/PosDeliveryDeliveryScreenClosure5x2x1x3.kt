/*
 * Renders a delivery report inside a column: a header with a title and period picker, then either
 * a spinner or the report's totals and tables. periodState holds the chosen period and is written
 * by the picker; reportState holds the report JSON, and a null value shows only the spinner. The
 * totals object feeds five KPI tiles, the courier and zone lists become tables that share one
 * column layout, and an export button rebuilds both row lists when clicked. The class is itself a
 * composable taking ColumnScope, so it can be passed as a column's content.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DKpi
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DTable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.money

import com.google.gson.JsonObject

internal class PosDeliveryDeliveryScreenClosure5x2x1x3 internal constructor(
  private val periodState: MutableState<DPeriod>,
  private val reportState: MutableState<JsonObject?>
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(wt("dlv_report"), Modifier.weight(1f),
        style = inter(15.sp, FontWeight.SemiBold, NQ.black))
      val period = periodState.value
      // The picker's callback writes the new period back into periodState, which recomposes this
      // header with the new value.
      DPeriodPicker(period) { periodState.value = it }
    }
    val r = reportState.value
    // While the report is null, no KPIs, tables or export button are drawn.
    if (r == null) {
      CircularProgressIndicator(
        modifier = Modifier.size(22.dp),
        color = NQ.tealDark
      )
    } else {
      val t = r.o("total")
      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
      ) {
        DKpi(wt("dlv_rep_delivered"), t.i("delivered").toString(),
          Modifier.weight(1f),
          color =
            PosColors.statusFg("done")
        )
        DKpi(wt("dlv_rep_failed"), t.i("failed").toString(),
          Modifier.weight(1f),
          color =
            NQ.red
        )
        DKpi(wt("dlv_rep_road"), t.minText("road_min"), Modifier.weight(1f))
        DKpi(wt("dlv_rep_door"), t.minText("door_min"), Modifier.weight(1f))
        DKpi(wt("dlv_rep_sum"), moneyAzn(t.d("sum")), Modifier.weight(1f),
          color =
            NQ.orange)
      }

      // Header order matches cols and each row from rowsOf: name, delivered, failed, road, door,
      // sum. The export button reuses this list as its header.
      val heads = listOf(
        wt("kr_col_name"), wt("dlv_rep_delivered"), wt("dlv_rep_failed"),
        wt("dlv_rep_road"), wt("dlv_rep_door"), wt("dlv_rep_sum")
      )
      // The first header is left empty here and filled in per table below; only the table's sum
      // header gets the ₼ suffix, not the export header.
      val cols = listOf(
        Col("", 2f), Col(heads[1], 1f, true), Col(heads[2], 1f, true),
        Col(heads[3], 1f, true), Col(heads[4], 1f, true), Col(heads[5] + ", ₼", 1f, true)
      )
      // Builds six strings per entry, aligned to cols, and shows a blank name as "—".
      fun rowsOf(k: String) = r.os(k).map { x ->
        val nm = x.s("name")
        listOf(
          nm.ifBlank { "—" }, x.i("delivered").toString(), x.i("failed").toString(),
          x.minText("road_min"), x.minText("door_min"), money(x.d("sum"))
        )
      }
      // Each caption and table appears only when its list has entries.
      if (r.os("by_courier").isNotEmpty()) {
        PosCaption(wt("dlv_rep_courier"))
        // Only index 0 is copied, swapping its empty header for heads[0]; the other columns are
        // reused as they are.
        DTable(cols.mapIndexed { i, c -> if (i == 0) c.copy(heads[0]) else c }, rowsOf("by_courier"))
      }
      if (r.os("by_zone").isNotEmpty()) {
        PosCaption(wt("dlv_rep_zone"))
        DTable(cols.mapIndexed { i, c -> if (i == 0) c.copy(heads[0]) else c }, rowsOf("by_zone"))
      }
      Row(
        verticalAlignment = Alignment.Top,
      ) {
        Spacer(Modifier.weight(1f))
        // The lambda builds its rows only when the button calls it, with courier rows first and
        // zone rows after; an empty list adds no rows.
        DExportButton("delivery-report", heads) { rowsOf("by_courier") + rowsOf("by_zone") }
      }
    }
  }
}
