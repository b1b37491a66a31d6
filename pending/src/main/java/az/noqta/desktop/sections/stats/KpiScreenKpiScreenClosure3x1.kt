/*
 * Renders the KPI screen's scrolling content from one loaded JSON payload, passing the load state
 * and retry callback to DLoad and drawing inside the block it is given. From the "kpis" object it
 * picks the headline numbers, trying several keys for each, and derives a percent change when none
 * is supplied. Three lists parsed from the same payload each get a bar scale from their largest
 * value. It then draws an optional publish-link card, a row of three KPI cards, and a card for
 * each list that has entries.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Scroll-column content of the KPI screen: loads the KPI data and shows it, with retry via [reload]. */
internal class KpiScreenKpiScreenClosure3x1(
  private val state: Loadable<JsonElement>,
  private val reload: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    // The block receives the loaded element; Gson's asJsonObject throws if the payload is not a
    // JSON object.
    DLoad(state, reload) { data ->
      val json = data.asJsonObject
      // With no "kpis" object, the lookups below read an empty object instead of failing on null.
      val k = json.obj("kpis") ?: JsonObject()
      val publishBase = json["_publish_base"]?.asString.orEmpty()
      // The first non-null wins: sales_total.value, then total, then revenue.
      val total = k.obj("sales_total")?.num("value") ?: k.num("total") ?: k.num("revenue")
      val count = k.obj("orders_count")?.num("value") ?: k.num("order_count")
      val avg = k.num("avg_check")
      // A supplied compare_pct is used first; otherwise the change is computed from current and
      // previous sales, e.g. 120 vs 100 gives 20.0, and a missing or zero previous value gives
      // null.
      val compareVal = k.num("compare_pct")
        ?: run {
          val cur = k.num("sales_total")
          val prev = k.num("sales_prev")
          if (cur != null && prev != null && prev != 0.0) ((cur - prev) / prev) * 100.0 else null
        }
      val breakdown = parseBranchSales(json)
      val topLaunch = parseTopLaunch(json)
      val byWeekday = parseByWeekday(json)
      // Each bar scale is the largest non-null value, or 1.0 when the list is empty or has no
      // values.
      val maxRev = breakdown.mapNotNull { it.revenue }.maxOrNull() ?: 1.0
      val maxLaunchRev = topLaunch.mapNotNull { it.revenue }.maxOrNull() ?: 1.0
      val maxWeekday = byWeekday.mapNotNull { it.value }.maxOrNull() ?: 1.0

      // The link card appears only when _publish_base is non-blank; its launch URL is that base
      // plus "/app".
      if (publishBase.isNotBlank()) {
        LaunchLinkCard(
          launchUrl = "$publishBase/app",
          settingsUrl = "https://portal.example/app/company.html#settings/publish",
        )
      }

      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // The delta text shows only when a change exists, but a missing change still counts as
        // positive; -5.0 marks it negative.
        KpiCard(
          modifier = Modifier.weight(1f),
          label = "Total",
          value = formatMoney(total),
          delta = compareVal?.let { fmt1(it) + "%" },
          deltaPositive = (compareVal ?: 0.0) >= 0.0,
        )
        KpiCard(modifier = Modifier.weight(1f), label = "Tx count", value = formatInt(count))
        KpiCard(modifier = Modifier.weight(1f), label = "Avg check", value = formatMoney(avg))
      }

      // Each section card is drawn only when its list has entries.
      if (breakdown.isNotEmpty()) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
          Text("Filial üzrə (multi-tenant)", style = DesktopTypography.sectionTitle)
          Spacer(Modifier.height(14.dp))
          breakdown.forEach { b ->
            BranchRow(b, maxRev)
            Spacer(Modifier.height(8.dp))
          }
        }
      }

      if (topLaunch.isNotEmpty()) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
          Text("Ən yaxşı", style = DesktopTypography.sectionTitle)
          Spacer(Modifier.height(14.dp))
          // The zero-based index goes to each row along with the scale.
          topLaunch.forEachIndexed { i, it ->
            TopLaunchRow(i, it, maxLaunchRev)
            Spacer(Modifier.height(8.dp))
          }
        }
      }

      if (byWeekday.isNotEmpty()) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
          Text("Günlər", style = DesktopTypography.sectionTitle)
          Spacer(Modifier.height(14.dp))
          byWeekday.forEach { day ->
            BarRow(
              label = day.label,
              value = day.value,
              maxValue = maxWeekday,
              valueFormatter = ::formatInt,
            )
          }
        }
      }
    }
  }
}
