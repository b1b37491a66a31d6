/*
 * Renders a statistics overview from one JSON payload as a column with 16 dp spacing. It shows a
 * labor-cost tile, a full-width daily profit chart, a hint, a two-column grid of three summary
 * cards and, when present, an employees block. Every section reads from the same root object by
 * key, and "daily" and "employees" are handed on to their own composables. The object implements
 * the composable function type itself, so it can be passed wherever a (JsonElement) -> Unit
 * composable is expected.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonElement

/**
 * As a stateless singleton, it rebuilds the whole screen from j on each recomposition and keeps
 * nothing between calls.
 */
object OverviewScreenLambda : @Composable (JsonElement) -> Unit {
    @Composable
    override fun invoke(j: JsonElement) {
        val root = j.obj()
        val daily = root.os("daily")
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            STile(wt("overview_kpi_labor"), root.d("labor_cost").moneyAzn(), Modifier.width(280.dp), icon = Icons.Outlined.Groups, tint = NQ.orange)
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The BoxWithConstraints fills the column's width, so the chart is measured
                // against the full available width.
                OverviewDailyProfitChart(daily)
            }
            SHint(wt("overview_profit_hint"))
            // The cards appear in the order orders, cost of goods, cash flow. Titles and bar
            // labels are passed as raw keys, while the KPI lines go through wt.
            SGrid(2, listOf<@Composable () -> Unit>(
                {
                    // The order total is passed through toInt, so a value such as 42.0 is
                    // formatted as 42. The second line counts the entries in "order_types".
                    OverviewCenterSummarySCard(
                        icon = Icons.Outlined.Storefront,
                        tint = NQ.aiStatTeal,
                        title = "overview_glance_orders_titl",
                        line1 = wt("overview_glance_orders_kpi", root.d("total_orders").toInt()),
                        line2 = wt("overview_glance_orders_kpi2", root.os("order_types").size),
                        line3 = wt("overview_glance_orders_kpi3"),
                        barLabel = "overview_glance_bar_revenue",
                        barValue = root.d("orders_revenue"),
                    )
                },
                {
                    // barMax is the larger of revenue and cogs, so barValue never exceeds it.
                    // Revenue 800 with cogs 1000 gives barMax 1000, equal to barValue, while
                    // revenue 2000 gives barMax 2000.
                    OverviewCenterSummarySCard(
                        icon = Icons.Outlined.Inventory2,
                        tint = NQ.orange,
                        title = "overview_glance_cogs_titl",
                        line1 = wt("overview_glance_cogs_kpi", root.d("cogs")),
                        line2 = wt("overview_glance_cogs_kpi2"),
                        line3 = wt("overview_glance_cogs_kpi3"),
                        barLabel = "overview_glance_bar_cost",
                        barValue = root.d("cogs"),
                        barMax = root.d("orders_revenue").coerceAtLeast(root.d("cogs")),
                    )
                },
                {
                    // Negative net cash flow is clamped to zero for the bar only. A net of -150
                    // gives barValue 0, while line3 still shows the unclamped net. No barMax is
                    // passed here.
                    OverviewCenterSummarySCard(
                        icon = Icons.Outlined.AccountBalanceWallet,
                        tint = NQ.teal,
                        title = "overview_glance_cashflow_titl",
                        line1 = wt("overview_glance_cashflow_kpi_in", root.d("cashflow_in")),
                        line2 = wt("overview_glance_cashflow_kpi_out", root.d("cashflow_out")),
                        line3 = wt("overview_glance_cashflow_kpi_net", root.d("cashflow_net")),
                        barLabel = "overview_glance_bar_net",
                        barValue = root.d("cashflow_net").coerceAtLeast(0.0),
                    )
                },
            ))
            val emps = root.os("employees")
            // The employees block is shown only when there is at least one entry
            if (emps.isNotEmpty()) {
                SBlock(wt("analytics_employees_heading")) {
                    OverviewEmployeesStaffBlock(emps)
                }
            }
        }
    }
}
