package az.noqta.desktop.sections.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.rememberLoad

/** What panel/analytics-summary gives for the last days: totals, then days, branches, items and staff. */
@Composable
fun AnalyticsScreen(ctx: Ctx) {
    var days by remember { mutableStateOf("30") }
    val (st, reload) = rememberLoad(ctx.branchId, days) { branchGet(ctx, "panel/analytics-summary", mapOf("days" to days)) }
    DPage(title = wt("nav_analytics"), actions = { SSeg(listOf("7", "30", "90").map { it to wt("rp_days_n", it) }, days) { days = it } }) {
        DScroll {
            DLoad(st, reload) { j ->
                val a = obj(j)
                STiles(listOf("labor_cost", "payment_cash", "payment_card", "payment_cert", "payment_unpaid")
                    .map { wt("analytics_$it") to moneyAzn(a.d(it)) })
                val money = { k: String -> SCol(wt("analytics_$k"), numeric = true) }
                SH(wt("analytics_daily"))
                STable(listOf(SCol(wt("orders_all_col_date")), SCol(wt("kpi_bills"), numeric = true), money("revenue"), money("profit"), money("labor_cost")),
                    a.os("daily").map { listOf(SCell.t(it.s("date")), SCell.int(it.i("orders")), SCell.money(it.d("revenue")),
                        SCell.money(it.d("profit")), SCell.money(it.d("labor_cost"))) })
                SH(wt("analytics_branches"))
                STable(listOf(SCol(wt("orders_all_col_branch"), grow = 2f), SCol(wt("kpi_bills"), numeric = true), money("revenue"), money("profit"), money("avg_check")),
                    a.os("branches").map { listOf(SCell.t(it.s("title")), SCell.int(it.i("orders")), SCell.money(it.d("revenue")),
                        SCell.money(it.d("profit")), SCell.money(it.d("avg_check"))) })
                SH(wt("analytics_top_items"))
                STable(listOf(SCol(wt("rp_item"), grow = 2f), SCol(wt("rp_qty"), numeric = true)),
                    a.os("top_items").map { listOf(SCell.t(it.s("title")), SCell.n(it.d("qty"), sNum(it.d("qty")))) })
                SH(wt("analytics_employees_heading"))
                STable(listOf(SCol(wt("timesheet_col_employee"), grow = 2f), SCol(wt("kpi_bills"), numeric = true), money("revenue")),
                    a.os("employees").map { listOf(SCell.t(it.s("name")), SCell.int(it.i("orders")), SCell.money(it.d("revenue"))) })
            }
        }
    }
}
