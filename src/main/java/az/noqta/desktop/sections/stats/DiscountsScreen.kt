/*
 * Builds the discounts report screen and its CSV export from one JSON response loaded for the
 * current branch and the chosen period. DiscountsScreen keeps three pieces of Compose state: the
 * period, the bill-list toggle and the open receipt id. It loads "panel/discount-report" through
 * rememberLoad, keyed on branch and period, and passes the load state to the scrolling content.
 * The column builders and row helpers below are shared by the tables and by csv, so headers and
 * cell order match in both. Loyalty output appears only when the "bonuses" object has a non-empty
 * "type", and its point and stamp columns follow the card types derived from it.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.a
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.sections.marketing.MktPanelInfo
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

import kotlin.math.max
import kotlin.math.roundToInt

// порядок видов скидок; неизвестные виды идут после, по алфавиту
private val kindOrder = listOf("line", "price", "bill", "promo", "auto")
/**
 * The label key is "dr_k_" plus the kind, so "bill" gives "dr_k_bill".
 */
internal fun kindLabel(k: String): String = wt("dr_k_$k")
/**
 * Fixed kinds come first in kindOrder order, then any other keys of "kinds" sorted alphabetically.
 * Only kinds whose "n" is above zero are kept. Example: promo n=2, line n=0 and gift n=1 give
 * [promo, gift].
 */
internal fun kindKeys(x: JsonObject): List<String> {
    val ks = o(x, "kinds")
    // Sorting keeps extra kinds in a stable order whatever order the JSON keys arrive in.
    val unknown = ks.keySet().filter { it !in kindOrder }.sorted()
    return (kindOrder + unknown).filter { i(o(ks, it), "n") > 0 }
}

/**
 * Gives the whole-number percentage of total and returns 0 when total is zero or negative, so it
 * never divides by zero. Example: 37.5 of 150 gives 25.
 */
internal fun share(sum: Double, total: Double): Int = if (total > 0) (sum / total * 100).roundToInt() else 0
/**
 * Takes at most the first three reasons, each shown as "text ×n" and joined with " · ".
 */
internal fun reasons(p: JsonObject): String =
    os(p, "reasons").take(3).joinToString(" · ") { "${s(it, "text")} ×${i(it, "n")}" }
/**
 * Joins the kind labels with commas and appends " · " plus "auto" only when that value is
 * non-empty.
 */
internal fun billKinds(b: JsonObject): String =
    a(b, "kinds").map { kindLabel(str(it)) }.joinToString(", ") +
        (if (s(b, "auto").isEmpty()) "" else " · ${s(b, "auto")}")
/**
 * Empty parts are dropped, so a missing "by" leaves no stray leading separator.
 */
internal fun billReason(b: JsonObject): String =
    listOf(s(b, "by"), s(b, "reason")).filter { it.isNotEmpty() }.joinToString(" · ")

// число со знаком; ноль — пустая строка
private fun signed(v: Double): String = if (v == 0.0) "" else (if (v > 0) "+" else "") + sNum(v)
/**
 * trim removes the joining space when either name or phone is empty.
 */
private fun guestName(g: JsonObject): String = "${s(g, "name")} ${s(g, "phone")}".trim()

/**
 * Headers for the by-kind section. The rows in csv are built in the same order: label, count, sum,
 * share. The first column gets no width.
 */
internal fun kindCols() = listOf(
    SCol(wt("dr_c_kind")), SCol(wt("dr_c_count"), 90.dp, numeric = true),
    SCol(wt("dr_c_sum"), 130.dp, numeric = true), SCol(wt("dr_c_share"), 90.dp, numeric = true)
)
internal fun ruleCols() = listOf(
    SCol(wt("dr_c_kind"), 180.dp), SCol(wt("dr_c_name")),
    SCol(wt("dr_c_count"), 90.dp, numeric = true), SCol(wt("dr_c_sum"), 130.dp, numeric = true)
)
internal fun personCols() = listOf(
    SCol(wt("dr_c_by"), 200.dp), SCol(wt("dr_c_count"), 90.dp, numeric = true),
    SCol(wt("dr_c_sum"), 130.dp, numeric = true), SCol(wt("dr_c_reasons"))
)
/**
 * Nine columns, in the same order as the bill rows built in csv.
 */
internal fun billCols() = listOf(
    SCol(wt("dr_c_bill"), 70.dp), SCol(wt("dr_c_time"), 125.dp), SCol(wt("dr_c_table")),
    SCol(wt("dr_c_waiter")), SCol(wt("dr_c_kinds")),
    SCol(wt("dr_c_gross"), 95.dp, numeric = true), SCol(wt("dr_c_discount"), 95.dp, numeric = true),
    SCol(wt("dr_c_total"), 95.dp, numeric = true), SCol(wt("dr_c_reason"))
)

/**
 * Blank "types" entries are dropped before the list and "type" are passed to
 * MktPanelInfo.cardTypes.
 */
private fun loyaltyTypes(bo: JsonObject): List<String> =
    MktPanelInfo.cardTypes(a(bo, "types").mapNotNull { str(it).ifEmpty { null } }, s(bo, "type"))

/**
 * Bonus and cashback cards both turn on the points columns and tiles.
 */
private fun hasPoints(types: List<String>) = types.contains("bonus") || types.contains("cashback")

/**
 * Columns are added under the same conditions that Bonuses and csv use to add cells, so each row
 * has as many cells as there are headers.
 */
private fun topCols(types: List<String>): List<SCol> = buildList {
    add(SCol(wt("dr_c_guest")))
    add(SCol(wt("dr_b_visits"), 110.dp, numeric = true))
    if (hasPoints(types)) add(SCol(wt("dr_b_points_added"), 160.dp, numeric = true))
    if ("stamp" in types) add(SCol(wt("dr_b_stamps_added"), 160.dp, numeric = true))
}

/**
 * All five columns are always present, even when the program has only points or only stamps.
 */
private fun moveCols() = listOf(
    SCol(wt("dr_c_time"), 130.dp), SCol(wt("dr_c_guest")),
    SCol(wt("dr_b_points"), 100.dp, numeric = true),
    SCol(wt("dr_b_stamps"), 100.dp, numeric = true), SCol(wt("dr_c_by"), 160.dp)
)

/**
 * The visits tile always comes first, then the points tiles, then the stamp tiles, each group
 * added only for its card types.
 */
private fun bonusTiles(bo: JsonObject): MutableList<Pair<String, String>> {
    val t = mutableListOf(wt("dr_b_visits") to i(bo, "visits").toString())
    val types = loyaltyTypes(bo)
    if (hasPoints(types)) t.addAll(listOf(
        wt("dr_b_points_added") to sNum(d(bo, "points_added")),
        wt("dr_b_points_earned") to sNum(d(bo, "points_earned")),
        wt("dr_b_points_paid") to sNum(d(bo, "points_paid")),
        wt("dr_b_points_expired") to sNum(d(bo, "points_expired")),
        wt("dr_b_manual_minus") to sNum(d(bo, "manual_points_minus")),
        wt("dr_b_manual_plus") to sNum(d(bo, "manual_points_plus")),
        wt("dr_b_points_now") to sNum(d(bo, "points_now"))
    ))
    // Manual stamps show as "0" when both counts are zero. Otherwise they show as "−minus /
    // +plus", so 3 and 1 give "−3 / +1".
    if ("stamp" in types) {
        t.addAll(listOf(
            wt("dr_b_stamps_added") to i(bo, "stamps_added").toString(),
            wt("dr_b_rewards") to i(bo, "rewards").toString(),
            wt("dr_b_manual_stamps") to (
                if (i(bo, "manual_stamps_minus") == 0 && i(bo, "manual_stamps_plus") == 0) "0"
                else "−${i(bo, "manual_stamps_minus")} / +${i(bo, "manual_stamps_plus")}"
            )
        ))
    }
    return t
}

@Composable
fun DiscountsScreen(ctx: Ctx) {
    // Defaults to the month preset. Assigning a new period changes a rememberLoad key, which
    // starts a new load.
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Month)) }
    // Passed as state objects rather than delegated values, so the content lambda can read and
    // write them.
    val showBills = remember { mutableStateOf(false) }
    val openSheet = remember { mutableStateOf<String?>(null) }

    // Loads again whenever the branch id or the period changes.
    val (st, reload) = rememberLoad(ctx.branchId, period) {
        branchGet(
            ctx, "panel/discount-report",
            mapOf("from" to period.fromString, "to" to period.toString),
            40
        )
    }

    DPage(
        title = wt("nav_discounts_report"), subtitle = sPeriodText(period),
        actions = {
            DPeriodPicker(period) { period = it }
            DExportButton("discounts", listOf(wt("nav_discounts_report"), sPeriodText(period))) {
                // Exports nothing when no result has loaded yet.
                st.loaded?.let { obj(it) }?.let { csv(it) } ?: emptyList()
            }
        }
    ) {
        DScroll(content = DiscountsScreenDiscountsScreenClosure3x1(st, reload, showBills, openSheet))
    }

    // The receipt sheet is drawn outside DPage whenever openSheet holds an id. Dismissing it sets
    // the id back to null.
    openSheet.value?.let { SReceiptSheet(it) { openSheet.value = null } }
}

@Composable
internal fun DaysCard(days: List<JsonObject>) {
    // The largest daily sum scales every bar. An empty list gives 0.0.
    val mx = days.maxOfOrNull { d(it, "sum") } ?: 0.0
    SCard(wt("dr_by_day")) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (x in days) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(DDate.show(s(x, "day")), Modifier.width(90.dp), style = inter(12.sp, color = NQ.gray))
                Box(Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(3.dp)).background(NQ.grayLight)) {
                    // Bar width is sum divided by the maximum, clamped to between 0.02 and 1, so
                    // small days still show a sliver. Example: 30 against a maximum of 120 gives
                    // 0.25. No bar is drawn when the maximum is not positive.
                    if (mx > 0) Box(Modifier.fillMaxHeight().fillMaxWidth((max(0.02, d(x, "sum") / mx)).toFloat().coerceAtMost(1f)).clip(RoundedCornerShape(3.dp)).background(NQ.orange.copy(.85f)))
                }
                Text(moneyAzn(d(x, "sum")), Modifier.width(110.dp), style = inter(12.sp, FontWeight.SemiBold, NQ.black), textAlign = TextAlign.End)
            }
        }
    }
}

@Composable
internal fun Bonuses(bo: JsonObject) {
    SH(wt("dr_bonus_title"), Modifier.padding(top = 8.dp))
    // An empty type means no loyalty data. The screen shows the empty card and returns before any
    // tiles or tables.
    if (s(bo, "type").isEmpty()) {
        SCard { SEmpty("panda_dis", wt("dr_b_empty"), wt("dr_b_empty_h")) }
        return
    }
    val types = loyaltyTypes(bo)
    STiles(bonusTiles(bo), cols = 4)
    // The top-guests card is skipped when there are no entries. The moves card below always shows,
    // with a hint when empty.
    if (os(bo, "top").isNotEmpty()) {
        SCard(wt("dr_b_top")) {
            STable(topCols(types), os(bo, "top").map { c ->
                buildList {
                    add(SCell.t(guestName(c)))
                    add(SCell.int(i(c, "visits")))
                    if (hasPoints(types)) add(SCell.n(d(c, "points"), sNum(d(c, "points"))))
                    if ("stamp" in types) add(SCell.int(i(c, "stamps")))
                }
            }, framed = false)
        }
    }
    SCard(wt("dr_b_moves")) {
        val mv = os(bo, "moves")
        if (mv.isEmpty()) {
            SHint(wt("dr_b_moves_none"), Modifier.padding(16.dp))
        } else STable(moveCols(), mv.map { mv ->
            val st = i(mv, "stamps")
            listOf(
                SCell.t(sAt(s(mv, "at"))), SCell.t(s(mv, "guest")),
                SCell.n(
                    d(mv, "points"), signed(d(mv, "points")),
                    color = if (d(mv, "points") < 0) NQ.red else null
                ),
                SCell.n(st.toDouble(), if (st == 0) "" else (if (st > 0) "+" else "") + st),
                SCell.t(s(mv, "by"))
            )
        }, framed = false)
    }
}

/**
 * The discounts sections are added only when the "discounts" object has any members, per Gson's
 * size(). The loyalty sections are added only when "bonuses" has a type. Each part is skipped on
 * its own.
 */
private fun csv(d: JsonObject): List<List<String>> = sCsv(buildList {
    val x = o(d, "discounts")
    if (x.size() > 0) {
        add(SCsvSection(wt("nav_discounts_report"), emptyList(), listOf(
            listOf(wt("dr_t_total"), sMoney2(d(x, "total"))),
            listOf(wt("dr_t_pct"), sNum(d(x, "pct"), 1) + "%"),
            listOf(wt("dr_t_bills"), "${i(x, "bills_with")} / ${i(x, "bills")}"),
            listOf(wt("dr_t_revenue"), sMoney2(d(x, "revenue")))
        )))
        // Each kind's share is measured against the report "total", not against the sum of the
        // listed kinds.
        add(SCsvSection(wt("dr_by_kind"), exportHeaders(kindCols()), kindKeys(x).map { k ->
            val g = o(o(x, "kinds"), k)
            listOf(kindLabel(k), "${i(g, "n")}", sMoney2(d(g, "sum")), "${share(d(g, "sum"), d(x, "total"))}%")
        }))
        add(SCsvSection(wt("dr_by_rule"), exportHeaders(ruleCols()), os(x, "rules").map { rr ->
            listOf(kindLabel(s(rr, "kind")), s(rr, "name"), "${i(rr, "n")}", sMoney2(d(rr, "sum")))
        }))
        add(SCsvSection(wt("dr_by_person"), exportHeaders(personCols()), os(x, "people").map { pp ->
            listOf(s(pp, "name"), "${i(pp, "n")}", sMoney2(d(pp, "sum")), reasons(pp))
        }))
        // The by-day section has no header row, only date and sum pairs.
        add(SCsvSection(wt("dr_by_day"), emptyList(), os(x, "days").map { z ->
            listOf(DDate.show(s(z, "day")), sMoney2(d(z, "sum")))
        }))
        add(SCsvSection(wt("dr_bills"), exportHeaders(billCols()), os(x, "list").map { b ->
            listOf(
                "#${i(b, "id")}", sAt(s(b, "at")), s(b, "name"), s(b, "employee"), billKinds(b),
                sMoney2(d(b, "gross")), sMoney2(d(b, "discount")), sMoney2(d(b, "total")), billReason(b)
            )
        }))
    }
    val bo = o(d, "bonuses")
    if (s(bo, "type").isNotEmpty()) {
        val types = loyaltyTypes(bo)
        // The tiles are exported as label and value rows, in the same order as on screen.
        add(SCsvSection(wt("dr_bonus_title"), emptyList(), bonusTiles(bo).map { listOf(it.first, it.second) }))
        add(SCsvSection(wt("dr_b_top"), exportHeaders(topCols(types)), os(bo, "top").map { c ->
            buildList {
                add(guestName(c)); add("${i(c, "visits")}")
                if (hasPoints(types)) add(sNum(d(c, "points")))
                if ("stamp" in types) add("${i(c, "stamps")}")
            }
        }))
        // Stamps are exported without the "+" the screen adds, but zero is still left blank.
        // Points keep their signed text.
        add(SCsvSection(wt("dr_b_moves"), exportHeaders(moveCols()), os(bo, "moves").map { mv ->
            listOf(sAt(s(mv, "at")), s(mv, "guest"), signed(d(mv, "points")),
                if (i(mv, "stamps") == 0) "" else "${i(mv, "stamps")}", s(mv, "by"))
        }))
    }
})
