/*
 * Shows an audit log of actions with filters for branch, actor, search text and an optional date
 * period, loaded page by page from the panel/audit-list endpoint. AuditScreen keeps every value in
 * a remembered MutableState holder and hands those holders, not their current values, to
 * auditLoad, which reads the filters, sends the request and writes the results back from a
 * coroutine. A reset load replaces the rows and starts again at page 0, while a non-reset load
 * fetches the following page and appends it. Editing the toolbar changes only state; a request
 * goes out only on first show, on the search field's done action, on the apply button or through
 * the retry passed to DLoad. who and place build the person and location text used in the export
 * rows.
 */
package az.noqta.desktop.sections.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import kotlinx.coroutines.CoroutineScope
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.launch

// Action audit — who did what, filterable by branch, actor, text and dates.

@Composable
fun AuditScreen(ctx: Ctx) {
    // Each value is kept both as a holder and as a delegated var: the var gives plain reads and
    // writes here, and the holder is what auditLoad and the content builder receive, so writes
    // made later inside a coroutine reach the same state this screen observes.
    val scope = rememberCoroutineScope()
    val rowsState = remember { mutableStateOf(emptyList<AuditRow>()) }
    var rows by rowsState
    val branchesState = remember { mutableStateOf(emptyMap<String, String>()) }
    var branches by branchesState
    val actorsState = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var actors by actorsState
    val moreState = remember { mutableStateOf(false) }
    var more by moreState
    val pageState = remember { mutableStateOf(0) }
    var page by pageState
    val loadingState = remember { mutableStateOf<Loadable<Boolean>>(Loadable.Loading) }
    var loading by loadingState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val branchState = remember { mutableStateOf("") }
    var branch by branchState
    val actorState = remember { mutableStateOf("") }
    var actor by actorState
    val qState = remember { mutableStateOf("") }
    var q by qState
    val useDatesState = remember { mutableStateOf(false) }
    var useDates by useDatesState
    val periodState = remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Week)) }
    var period by periodState

    // A reset (true) reloads from page 0 and replaces the list; false asks for page + 1 and
    // appends.
    fun load(reset: Boolean) = auditLoad(scope, pageState, loadingState, loadingMoreState, branchState, actorState,
        qState, useDatesState, periodState, branchesState, actorsState, rowsState, moreState, reset)

    /** The account type, qualified by its branch when there are several. */
    fun place(r: AuditRow): String = place(branchesState, r)

    // Keyed on Unit, so it runs once when the screen first enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) { load(true) }

    DPage(wt("nav_audit"), wt("audit_lead"), headerExtra = {
        DExportButton("audit-log",
            listOf(wt("audit_col_time"), wt("audit_col_who"), wt("audit_col_action"), wt("audit_col_details"), wt("audit_col_device")),
            rows = {
                rows.map { r ->
                    listOf(
                        r.created,
                        "${who(r)} (${place(r)})",
                        r.actionLabel + if (r.hasEntity) " #${r.entityId}" else "",
                        r.detailsText,
                        "${r.device} ${r.ip}",
                    )
                }
            },
        )
    }) {
        // --- toolbar ---
        Row(
            Modifier.fillMaxWidth().padding(start = 24.dp, top = 16.dp, end = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Branch picker — only shown when there are several branches.
            if (branches.size > 1) {
                // The empty key stands for all branches and is sent unchanged as branch_id; the
                // other keys are branch ids, sorted so the order stays the same between loads.
                DPicker(
                    label = "",
                    options = listOf("" to wt("audit_all_branches")) + branches.entries.sortedBy { it.key }.map { it.key to it.value },
                    selected = branch, onSelected = { branch = it }, widthDp = 200.dp,
                )
            }
            // Actor picker.
            DPicker(
                label = "",
                options = listOf("" to wt("audit_all_actors"))
                    + actors.map { (k, n) -> k to "${accPersonName(n)} (${wt("audit_t_" + k.substringBefore(':'))})" },
                selected = actor, onSelected = { actor = it }, widthDp = 240.dp,
            )
            // Typing only updates q; the search is sent through onDone or the apply button.
            DInput(q, { q = it }, Modifier.width(260.dp),
                placeholder = wt("audit_search"), leadingIcon = Icons.Outlined.Search,
                onDone = { load(true) })
            // The toggle only shows or hides the period picker; from and to are added to the
            // request only if useDates is true when a load starts.
            DButton("", Icons.Outlined.CalendarMonth, if (useDates) BtnKind.Teal else BtnKind.Secondary, onClick = { useDates = !useDates })
            if (useDates) {
                DPeriodPicker(period, onChange = { period = it })
            }
            DButton(wt("audit_apply"), kind = BtnKind.Primary, onClick = { load(true) })
        }

        DLoad(
            loading, { load(true) },
        ) {
            // Receives the same holders as auditLoad, so whatever it changes is seen by the
            // toolbar and by the next request.
            AuditScreenAuditScreenClosure3x3(
                scope, rowsState, branchesState, moreState, loadingMoreState, pageState, loadingState,
                branchState, actorState, qState, useDatesState, periodState, actorsState,
            )(it)
        }
    }
}

/** Loads the first audit page when resetting, otherwise the next one, into the accumulating list. */
internal fun auditLoad(
    scope: CoroutineScope, pageState: MutableState<Int>, loadingState: MutableState<Loadable<Boolean>>,
    loadingMoreState: MutableState<Boolean>, branchState: MutableState<String>, actorState: MutableState<String>,
    qState: MutableState<String>, useDatesState: MutableState<Boolean>, periodState: MutableState<DPeriod>,
    branchesState: MutableState<Map<String, String>>, actorsState: MutableState<List<Pair<String, String>>>,
    rowsState: MutableState<List<AuditRow>>, moreState: MutableState<Boolean>, reset: Boolean,
) {
    var page by pageState
    var loading by loadingState
    var loadingMore by loadingMoreState
    var branch by branchState
    var actor by actorState
    var q by qState
    var useDates by useDatesState
    var period by periodState
    var branches by branchesState
    var actors by actorsState
    var rows by rowsState
    var more by moreState
    // With page = 2, a reset gives 0 and a load-more gives 3; page itself changes only after a
    // successful response.
    val next = if (reset) 0 else page + 1
    // A reset switches the whole content to the loading state, while a load-more keeps the current
    // rows and only sets loadingMore.
    if (reset) loading = Loadable.Loading else loadingMore = true
    // Empty branch and actor strings are sent as they are and mean no filter; q is trimmed, so
    // input made only of spaces counts as no search.
    val query = mutableMapOf<String, Any?>(
        "branch_id" to branch, "actor" to actor, "q" to q.trim(), "page" to next,
    )
    if (useDates) { query["from"] = period.fromString; query["to"] = period.toString }
    scope.launch {
        val r = Api.get("panel/audit-list", query)
        // Cleared before the result is checked, so both success and failure end the load-more
        // state.
        loadingMore = false
        // On failure a reset shows the error as Failed content, while a load-more keeps the rows
        // and shows a toast; page is not advanced, so the next load-more asks for the same page
        // again.
        when (r) {
            is ApiResult.Ok -> {
                val p = obj(r.result)
                page = next
                // Branch and actor lists are filled from the first successful response only.
                if (branches.isEmpty()) {
                    // Maps branch id strings to names, and each later response leaves it as it is
                    // while it is non-empty.
                    branches = o(p, "branches").entrySet().associate { it.key to str(it.value) }
                }
                if (actors.isEmpty()) {
                    // Keys look like "type:…": the picker uses the part before ':' to choose the
                    // audit_t_ label shown next to the name.
                    actors = os(p, "actors").map { s(it, "key") to s(it, "name") }
                }
                val got = os(p, "rows").map { AuditRow.from(it) }
                // A reset replaces the list, and otherwise the new page is added after the rows
                // already loaded.
                rows = if (reset) got else rows + got
                more = b(p, "more")
                loading = Loadable.Loaded(true)
            }
            is ApiResult.Err -> if (reset) loading = Loadable.Failed(r.message)
            else Toast.show(r.message)
        }
    }
}

/** The named person who acted. */
internal fun who(r: AuditRow): String = accPersonName(r.actorName)

/** The account type, qualified by its branch when there are several. */
internal fun place(branchesState: MutableState<Map<String, String>>, r: AuditRow): String {
    val branches by branchesState
    val type = wt("audit_t_" + r.actorType)
    // branchId 0 marks an account-level action and gets the audit_account label; an id missing
    // from the map gives "", so nothing is appended.
    val place = if (r.branchId != 0) (branches[r.branchId.toString()] ?: "") else wt("audit_account")
    // With branches {"5":"North","7":"South"} and branchId 5 the result is "<type> · North"; with
    // only one branch it is just "<type>".
    return type + if (place.isNotEmpty() && branches.size > 1) " · $place" else ""
}
