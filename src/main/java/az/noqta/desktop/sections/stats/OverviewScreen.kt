package az.noqta.desktop.sections.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.rememberLoad
import com.google.gson.JsonObject

/** Dashboard of the branch for a period; [embedded] (the staff app's summary tab) drops the title. */
@Composable
fun OverviewScreen(ctx: Ctx, embedded: Boolean = false) {
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Today)) }
    val (st, reload) = rememberLoad(ctx.branchId, period) {
        branchGet(ctx, "panel/overview-summary", mapOf("period" to "custom", "from" to period.fromString, "to" to period.toString))
    }
    DPage(title = if (embedded) "" else wt("nav_overview"), subtitle = sPeriodText(period), actions = { DPeriodPicker(period) { period = it } }) {
        DScroll { DLoad(st, reload) { overviewContent(it) } }
    }
}

internal val Blue: Color get() = NQ.blue
internal val Amber: Color get() = NQ.amber
internal val Purple = Color(0xFF7C3AED)

internal fun JsonObject.ovOnShift(): List<OvOnShift> =
    os("on_shift").map { OvOnShift(it.i("employee_id"), it.s("name"), it.i("branch_id"), it.s("since"), it.d("hours")) }

@Composable
internal fun SLoading(@Suppress("UNUSED_PARAMETER") text: String) = DLoading()

@Composable
internal fun OnShiftBlock(list: List<OvOnShift>) = SCard(wt("overview_on_shift")) {
    STable(listOf(SCol(wt("timesheet_col_employee"), grow = 2f), SCol(wt("overview_since")), SCol(wt("pr_c_hours"), numeric = true)),
        list.map { listOf(SCell.t(it.name), SCell.t(sAt(it.since)), SCell.n(it.hours, sNum(it.hours, 1))) })
}

/** Payments by kind and the branches' sales. */
@Composable
internal fun overviewSalesAndBreakdown(om: JsonObject) = SCard(wt("overview_payments")) {
    STable(listOf(SCol(wt("ra_payment"), grow = 2f), SCol(wt("cr_col_amount"), numeric = true)),
        listOf("cash", "card", "cert", "unpaid").map { listOf(SCell.t(wt("overview_pay_$it")), SCell.money(om.d("payment_$it"))) })
    if (om.os("branches").size > 1) STable(
        listOf(SCol(wt("orders_all_col_branch"), grow = 2f), SCol(wt("kpi_bills"), numeric = true), SCol(wt("kpi_revenue"), numeric = true)),
        om.os("branches").map { listOf(SCell.t(it.s("title")), SCell.int(it.i("orders")), SCell.money(it.d("revenue"))) })
}

/** Items sold in the period. */
@Composable
internal fun overviewMenuAndStaff(om: JsonObject) = SCard(wt("overview_items")) {
    val items = om.os("items_all").map { OvItem(it.s("title"), it.d("qty"), it.d("amount")) }
    STable(listOf(SCol(wt("rp_item"), grow = 2f), SCol(wt("rp_qty"), numeric = true), SCol(wt("kpi_revenue"), numeric = true)),
        items.map { listOf(SCell.t(it.title), SCell.n(it.qty, sNum(it.qty)), SCell.money(it.amount)) })
}

@Composable
internal fun overviewMarginSection(low: List<JsonObject>) = SCard(wt("overview_low_margin")) {
    STable(listOf(SCol(wt("rp_item"), grow = 2f), SCol(wt("overview_margin"), numeric = true)),
        low.map { listOf(SCell.t(it.s("title")), SCell.n(it.d("margin"), sNum(it.d("margin")) + "%", color = NQ.red)) })
}

@Composable
internal fun overviewPeakHours(om: JsonObject) = SCard(wt("overview_peak_hours")) {
    SBars(om.os("hours").map { SBar("%02d:00".format(it.i("hour")), it.d("revenue"), "${it.i("orders")}") }, 60.dp)
}

@Composable
internal fun overviewRecent(om: JsonObject) = SCard(wt("overview_recent")) {
    STable(listOf(SCol("#", 70.dp), SCol(wt("orders_all_col_date"), grow = 2f), SCol(wt("orders_all_col_total"), numeric = true)),
        om.os("recent").map { listOf(SCell.n(it.i("id"), "#${it.i("id")}"), SCell.t(sAt(it.s("created"))), SCell.money(it.d("total"))) })
}

@Composable
internal fun LoyaltyBlock(l: OvLoyalty) = SCard(wt("overview_loyalty")) {
    STiles(listOfNotNull(wt("overview_cards_total") to "${l.cardsTotal}", wt("overview_cards_new") to "${l.cardsNew}",
        (wt("overview_stamps") to "${l.stamps}").takeIf { l.hasStamps },
        wt("overview_rewards") to "${l.rewardsEarned} / ${l.rewardsRedeemed}", wt("overview_spent") to moneyAzn(l.spent)))
}
