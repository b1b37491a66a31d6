/*
 * Renders the staff meal ledger for the current branch and lets the user export it. The ledger
 * load is keyed on the branch id and the chosen period, so changing either one fetches it again.
 * Each time a new result arrives, an effect resets the limit text and, when needed, the selected
 * employee. The form values are passed as MutableState holders to the content block, so that block
 * reads and writes the same state the screen owns.
 */
package az.noqta.desktop.sections.access

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.rememberLoad

/**
 * The order matters: the operation selector starts on the first entry.
 */
internal val OPS = listOf("advance_cash", "advance_transfer", "repay_salary", "repay_cash")

/** Shows a 'yyyy-MM-dd HH:mm…' ledger timestamp as a display date, keeping at most five characters of the time. */
internal fun ledgerTime(s: String): String {
    // For example, a time part of "14:30:15" is shown as "14:30". If the date does not parse, the
    // input is returned unchanged. Any split other than exactly two parts shows only the date.
    val p = s.split(" ")
    val date = DDate.parseYmd(p.getOrNull(0)) ?: return s
    return if (p.size == 2) "${DDate.show(date)} ${p[1].take(5)}" else DDate.show(date)
}

@Composable
fun StaffMealsScreen(ctx: Ctx) {
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.ThisMonth)) }
    val (load, reload) = rememberLoad(bid, period) {
        // A branch id of zero or less returns an error result without making a network call.
        if (bid <= 0) ApiResult.Err(wt("branch_not_found")) else Api.get(
            "panel/staff-ledger",
            mapOf("branch_id" to bid, "from" to period.fromString, "to" to period.toString)
)
    }
    // This is null until a load succeeds, and it is rebuilt from the loaded object on every
    // recomposition.
    val d = load.loaded?.obj()?.let { Ledger(it) }

    // The holders are kept separately from the delegated vars so they can be handed to the content
    // block below.
    val limitState = remember { mutableStateOf("") }
    var limit by limitState
    val savingLimitState = remember { mutableStateOf(false) }
    var savingLimit by savingLimitState
    val whoState = remember { mutableStateOf(0) }
    var who by whoState
    val opState = remember { mutableStateOf(OPS[0]) }
    var op by opState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val payingState = remember { mutableStateOf(false) }
    var paying by payingState

    LaunchedEffect(load) { (load as? Loadable.Loaded)?.value?.let { l -> Ledger(l.obj()).also {
        limit = accShortNum(it.limit)
        // If the chosen employee is missing from the new list, this falls back to the first
        // employee, or to 0 when the list is empty.
        if (it.employees.none { e -> e.id == who }) who = it.employees.firstOrNull()?.id ?: 0
    } } }

    val empHeaders = listOf(wt("sm_c_employee"), wt("sm_c_meals"), wt("sm_c_cost"), wt("sm_c_today"), wt("sm_c_over"), wt("sm_c_adv"), wt("sm_c_repaid"), wt("sm_c_debt"))
    val jHeaders = listOf(wt("sm_c_time"), wt("sm_c_employee"), wt("sm_c_what"), wt("sm_c_debt_change"), wt("sm_c_cost"), wt("sm_c_note"), wt("sm_c_by"))

    DPage(
        title = wt("nav_staffmeals"),
        lead = wt("sm_page_lead"),
        toolbar = {
            DPeriodPicker(period) { period = it }
            DExportButton("staff-meals", empHeaders) {
                // Exporting before the data has loaded produces no rows.
                val l = d ?: return@DExportButton emptyList()
                buildList {
                    l.employees.forEach { e -> add(listOf(e.name, e.meals.toString(), money2(e.mealCost), "${money2(e.eatenToday)} / ${money2(l.limit)}", money2(e.mealDebt), money2(e.advances), money2(e.repaid), money2(e.balance))) }
                    if (l.journal.isNotEmpty()) {
                        // The journal section follows an empty row, a title row and its own
                        // headers; the cost cell is filled only for "meal" entries.
                        add(emptyList()); add(listOf(wt("sm_journal"))); add(jHeaders)
                        l.journal.forEach { r -> add(listOf(r.at, r.employee, r.what, money2(r.amount), if (r.kind == "meal") money2(r.cost) else "", r.note, r.by)) }
                    }
                }
            }
        },
    ) {
        DLoad(load, reload) { StaffMealsScreenStaffMealsScreenClosure4x1(d, empHeaders, jHeaders, scope, bid, reload,
            limitState, savingLimitState, whoState, opState, amountState, noteState, payingState)(it) }
    }
}
