package az.noqta.desktop.sections.finance

import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DPeriod
import com.google.gson.JsonObject

// First to last day of the month shifted by delta from the current one.
private fun monthPeriod(delta: Long): DPeriod {
    val firstOfVisible = DDate.today().withDayOfMonth(1)
    val first = firstOfVisible.plusMonths(delta)
    // Adding a month to the 1st always lands on a valid date, and stepping back one day from the
    // next 1st gives the true month end, so 28, 29, 30 and 31 day months all come out right.
    val nextFirst = first.plusMonths(1)
    return DPeriod(first, nextFirst.minusDays(1))
}

private fun payEmployees(o: JsonObject): List<FinEmployee> {
    val els = o.get("employees") ?: return emptyList()
    // The server may send employees as an array or as an object keyed by id; any other shape
    // yields no employees.
    val objs = when {
        els.isJsonArray -> objs(els)
        els.isJsonObject -> els.asJsonObject.entrySet().map { obj(it.value) }
        else -> emptyList()
    }
    // Entries whose id reads as zero or below are dropped, and names sort without regard to case.
    return objs.map { FinEmployee(i(it, "id"), s(it, "name")) }
        .filter { it.id > 0 }
        .sortedBy { it.name.lowercase() }
}

private fun lineCols(sheet: Boolean): List<FinCol> {
    val c = mutableListOf(
        FinCol(wt("timesheet_col_employee"), 190.dp),
        FinCol(wt("pr_c_hours"), 70.dp, flag = true),
        FinCol(wt("pr_c_hourly"), 100.dp, flag = true),
        FinCol(wt("pr_c_salary"), 100.dp, flag = true),
        FinCol(wt("pr_c_pct"), 160.dp, flag = true),
        FinCol(wt("pr_c_bonus"), 90.dp, flag = true),
        FinCol(wt("pr_c_fine"), 90.dp, flag = true),
        FinCol(wt("pr_c_gross"), 110.dp, flag = true),
        FinCol(wt("pr_c_tips"), 90.dp, flag = true),
        FinCol(wt("pr_c_withhold"), 130.dp, flag = true),
        FinCol(wt("pr_c_to_pay"), 110.dp, flag = true),
    )
    // The sheet view adds a paid column and a blank-titled column after to-pay, so export rows
    // built by exportLine match only the non-sheet layout.
    if (sheet) {
        c += FinCol(wt("pr_c_paid"), 100.dp, flag = true)
        c += FinCol("", 140.dp, flag = true)
    }
    return c
}

private fun exportLine(l: JsonObject): List<String> = listOf(
    s(l, "name"),
    d(l, "hours").money2(),
    d(l, "hourly_pay").money2(),
    d(l, "salary_pay").money2(),
    d(l, "pct_pay").money2(),
    d(l, "bonus").money2(),
    d(l, "fine").money2(),
    d(l, "gross").money2(),
    d(l, "tips").money2(),
    d(l, "withhold").money2(),
    d(l, "to_pay").money2(),
)

/**
 * Zero shows as a dash; neg prefixes a minus sign for amounts that are subtracted.
 */
private fun dash(v: Double, neg: Boolean = false): String =
    if (v != 0.0) (if (neg) "−" else "") + finMoney(v) else "—"

// Amount still to pay, rounded to cents.
private fun left(l: JsonObject): Double =
    Math.round((d(l, "to_pay") - d(l, "paid")) * 100) / 100.0
