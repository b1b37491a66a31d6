/*
 * Defines two composable lambdas for the stats overview: one renders a JSON object of figures, the
 * other shows a loading placeholder and ignores its argument. The content lambda converts the
 * element to an object once and reads every value from it. It builds five KPI tiles, a hint and an
 * optional on-shift block, then a list of sections passed to SGrid with 2, and finally an optional
 * loyalty block.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.moneyAzn
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal val overviewContent: @Composable (JsonElement) -> Unit = { j ->
    val om: JsonObject = j.obj()
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // KPI tiles share one row and stretch to the tallest tile
        Row(Modifier.height(IntrinsicSize.Min), Arrangement.spacedBy(12.dp)) {
            // One shared modifier gives each of the five tiles weight 1, so each gets an equal
            // share of the row width after spacing.
            val m = Modifier.weight(1f).fillMaxHeight()
            STile(wt("overview_kpi_revenue"), moneyAzn(om.d("revenue")), m, icon = Icons.Outlined.Payments)
            STile(
                wt("overview_kpi_orders"),
                om.i("orders").toString(),
                m,
                icon = Icons.AutoMirrored.Outlined.ReceiptLong,
                color = Blue
            )
            STile(
                wt("overview_kpi_avg_check"),
                moneyAzn(om.d("avg_check")),
                m,
                icon = Icons.Outlined.Calculate,
                color = Amber
            )
            STile(
                wt("overview_kpi_profit"),
                moneyAzn(om.d("profit")),
                m,
                icon = Icons.AutoMirrored.Outlined.TrendingUp,
                color = Purple
            )
            STile(
                wt("overview_kpi_labor"),
                moneyAzn(om.d("labor_cost")),
                m,
                icon = Icons.Outlined.Groups,
                color = NQ.Orange
            )
        }
        SHint(wt("overview_profit_hint"))
        val shift = om.ovOnShift()
        // The on-shift block is skipped entirely when the list is empty.
        if (shift.isNotEmpty()) OnShiftBlock(shift)
        // List order sets the grid order. Without low-margin data the grid gets four sections, and
        // with it five, with margin placed third.
        val sections = mutableListOf<@Composable () -> Unit>(
            { overviewSalesAndBreakdown(om) },
            { overviewMenuAndStaff(om) }
        )
        val low = om.os("low_margin")
        if (low.isNotEmpty())
            sections.add { overviewMarginSection(low) }
        sections.add { overviewPeakHours(om) }
        sections.add { overviewRecent(om) }
        SGrid(2, sections)
        // The loyalty block renders only when parse returns non-null.
        OvLoyalty.parse(om)?.let { LoyaltyBlock(it) }
    }
}

internal val overviewLoading: @Composable (JsonElement) -> Unit = { _ ->
    SLoading(wt("loading"))
}
