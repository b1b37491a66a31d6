/*
 * Renders a foodcost report from a JSON object. When there are at least two inventory counts, it
 * shows two pickers and buttons that copy the chosen pair into `applied` or clear it. It then
 * shows a mode hint, four totals tiles, and either an empty-state card or the per-item table. The
 * three MutableState values are passed in by the caller, and this class only reads and writes
 * them.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonElement

/** Foodcost report body: an optional pair of inventory counts to compare, a hint for the current
 *  mode (period or between counts), the totals tiles and the per-item table. */
internal class FoodcostScreenFoodcostScreenClosure4x1x1(
  private val pickA: MutableState<Int>,
  private val pickB: MutableState<Int>,
  private val applied: MutableState<Pair<Int, Int>?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
  @Composable override fun invoke(j: JsonElement) {
    val r = j.obj()
    val counts = r.os("counts")
    // Only the exact mode "counts" selects the between-counts layout; any other value gets the
    // period layout.
    val byCounts = r.s("mode") == "counts"
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
      // A comparison needs two counts, so with fewer the pickers are hidden and the hint below
      // asks for counts instead.
      if (counts.size >= 2) {
        // Each option maps a count id to a label built from its "at" value and the id, e.g. id 7
        // gives 7 to "<at> · №7".
        val opts = counts.map { it.i("id") to "${it.s("at")} · №${it.i("id")}" }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
          DPicker(wt("rp_fc_count_a"), opts, pickA.value, { pickA.value = it }, width = 240.dp)
          DPicker(wt("rp_fc_count_b"), opts, pickB.value, { pickB.value = it }, width = 240.dp)
          // Moving a picker alone leaves `applied` unchanged; only this button commits the current
          // pair.
          DButton(wt("pr_show"), kind = BtnKind.Teal, onClick = { applied.value = pickA.value to pickB.value })
          // Setting `applied` to null returns the report to period mode.
          if (applied.value != null) DButton(wt("rp_fc_by_period"), onClick = { applied.value = null })
        }
      }
      if (!byCounts) {
        SHint(wt(if (counts.size >= 2) "rp_fc_period_hint" else "rp_fc_need_counts"))
      } else {
        SHint(wt("rp_fc_counts_hint", r.s("from"), r.s("to")))
      }
      // Theory, fact and diff amounts come from the nested "totals" object, while revenue and both
      // percentages are read from the top level.
      val t = r.o("totals")
      STiles(listOf(
        wt("rp_fc_revenue") to moneyAzn(r.d("revenue")),
        wt("rp_fc_theory") to (moneyAzn(t.d("theory")) + if (r.present("theory_pct")) " · ${r.d("theory_pct").sNum()}%" else ""),
        wt("rp_fc_fact") to (moneyAzn(t.d("fact")) + if (r.present("fact_pct")) " · ${r.d("fact_pct").sNum()}%" else ""),
        wt("rp_fc_diff") to sSignedMoney(t.d("diff")),
      ))
      val rows = r.os("rows")
      if (rows.isEmpty()) {
        SCard { Text(wt("rp_fc_empty")) }
      } else {
        // Columns and rows use the same `byCounts` flag so their layouts match.
        val cols = fcCols(byCounts)
        STable(cols, rows.map { row -> fcRow(row, byCounts) })
        SHint(wt("rp_fc_hint"))
      }
    }
  }
}
