/*
 * Shows a branch's physical stock counts as a list and lets the user start a new count or open one
 * as an editable document. StockCountScreen switches between the list and CountDoc by an open id,
 * and CountCreate posts a new count and hands its id back so that count opens at once. Inside a
 * document, typed facts go into a map keyed by line id, and countDocScheduleSave debounces them to
 * countDocSave, which posts every line's fact; the same save also runs before leaving or
 * finalizing. Finalizing goes through CountDocDone, which may ask for a PIN and retry, then bumps
 * a tick that reloads the document. Done counts can be exported or printed as an act, and drafts
 * can be printed as a counting sheet.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.sections.pos.jsonOf
import androidx.compose.foundation.lazy.items
import az.noqta.desktop.ui.kit.ComposableBridge0
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.rememberLoad
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.DSwitch
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.ui.unit.Dp
import az.noqta.desktop.ui.kit.touchScroll
import androidx.compose.foundation.layout.height
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import java.util.Locale
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import az.noqta.desktop.core.i
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.internal.composableLambdaInstance

/* ───────────────────────── Stock count (physical inventory) ───────────────────────
   Lists the branch's counts from panel/count-list; a count can be started or opened. */

/** Tinted status label+tone for a count badge. */
private fun scStatus(s: String): Pair<String, Color> = when (s) {
    "done" -> wt("sc_st_done") to STone.ok
    "draft" -> wt("sc_st_draft") to STone.info
    else -> wt("sc_st_$s") to STone.muted
}

/**
 * Entry screen of the section. Without a branch it shows only the no-branch placeholder and
 * returns before any state is created or loaded.
 */
@Composable
fun StockCountScreen(ctx: Ctx) {
    if (ctx.branchId <= 0) { SNoBranch(wt("nav_stock_count")); return }
    rememberStockInfo()
    // A non-null id replaces the list with that count's document; null shows the list.
    val openId = remember { mutableStateOf<Int?>(null) }
    val creating = remember { mutableStateOf(false) }
    val whs = remember { mutableStateOf<List<SWh>>(emptyList()) }

    // The loader is keyed on the open id, so it runs again each time a document is opened or
    // closed. It also refreshes the warehouse list handed to the create sheet before it fetches
    // the counts.
    val (state, reload) = rememberLoad(openId.value) {
        whs.value = SLoad.warehouses(ctx.branchId)
        Api.get("panel/count-list", mapOf("branch_id" to ctx.branchId))
    }

    val id = openId.value
    if (id != null) {
        // Leaving a document asks for a reload and clears the id, which returns to the list.
        CountDoc(id) { reload(); openId.value = null }
    } else {
        DPage(wt("nav_stock_count"), wt("sc_lead"), actions = {
            DButton(wl("sc_start"), Icons.Outlined.Add, BtnKind.Primary) { creating.value = true }
        }) {
            // The list body renders the counts and opens one on row click.
            DLoad(state, reload, StockCountStockCountScreenClosure5x1(openId))
        }
    }

    // The create sheet is drawn on top of whichever view is current. A successful create closes it
    // and sets the new id, which opens that count's document directly.
    if (creating.value) {
        CountCreate(ctx.branchId, whs.value,
            onCancel = { creating.value = false },
            onCreated = { newId -> creating.value = false; openId.value = newId })
    }
}

/** One stock count in the list; cancelled counts are shown dimmed and cannot be opened. */
@Composable
internal fun CountCard(c: ScCount, onOpen: () -> Unit) {
    // A status other than done or draft, such as cancelled, is looked up as sc_st_ plus the status
    // and gets the muted tone.
    val (st, color) = scStatus(c.status)
    // The creator segment is dropped when byCreated is empty. For 12 of 40 lines counted, the text
    // is the creation time, then the creator, then the counted-of-total text.
    var info = "${wt("tr_created")} ${SF.at(c.created)}${
        if (c.byCreated.isEmpty()) "" else " · ${c.byCreated}"
    } · ${wt("sc_counted_n", c.counted, c.count)}"
    // Shortage and surplus totals are appended only for done counts.
    if (c.status == "done") {
        info += " · ${wt("sc_short")} ${sm(c.short)} · ${wt("sc_surplus")} ${sm(c.surplus)}"
    }
    // Attaching the click and hand cursor through then(...) keeps the rest of the modifier chain
    // the same for every status.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
            .then(if (c.status != "cancelled") Modifier.clickable(onClick = onOpen).pointerHoverIcon(PointerIcon.Hand) else Modifier)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The title dims to the faint colour for cancelled counts and adds the blind
                // marker whenever the blind flag is non-zero.
                Text(
                    "#${c.id} · ${c.warehouse}${if (c.blind != 0) " · " + wt("sc_blind_short") else ""}",
                    style = inter(14.sp, FontWeight.SemiBold,
                        if (c.status == "cancelled") NQ.faint else NQ.black)
                )
                SBadge(st, color)
            }
            Text(info, style = inter(12.sp, color = NQ.gray))
            if (c.note.isNotEmpty()) Text(c.note, style = inter(12.sp, color = NQ.text2))
        }
        // Drafts get a primary continue button and other non-cancelled counts a plain open button;
        // both call the same onOpen as the card click.
        if (c.status != "cancelled") {
            if (c.status == "draft") DButton(wt("sc_continue"), Icons.Outlined.Edit, BtnKind.Primary, onClick = onOpen)
            else DButton(wt("sc_open"), Icons.Outlined.Description, onClick = onOpen)
        }
    }
}

// Sheet for starting a new stock count: warehouse, blind mode, counted items and a comment.
@Composable
private fun CountCreate(branchId: Int, whs: List<SWh>, onCancel: () -> Unit, onCreated: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    // Zero means no warehouse was chosen. The picker appears only with more than one warehouse, so
    // with a single warehouse this stays 0 and the request falls back to the first one.
    var wh by remember { mutableStateOf(0) }
    var blind by remember { mutableStateOf(false) }
    // Either all or pick; only pick shows the checklist and sends explicit ingredient ids.
    var scopeKind by remember { mutableStateOf("all") }
    val picked = remember { mutableStateListOf<Int>() }
    var ings by remember { mutableStateOf<List<SIng>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Ingredients load once when the sheet opens, and only stockable ones are kept as candidates
    // for a picked count.
    LaunchedEffect(Unit) { ings = SLoad.ingredients().filter { it.stockable } }
    // A "pick" scope with no ingredients is stopped before any request; the server gets the
    // picked ids, or an empty list for all.
    fun create() {
        if (scopeKind == "pick" && picked.isEmpty()) { error = wt("sc_pick_some"); return }
        // busy is passed to the sheet while the request runs. It is reset only on failure, because
        // success hands control to onCreated.
        busy = true; error = null
        scope.launch {
            // Example: picked ids 12, 3 and 7 are sent as 3,7,12, a note longer than 300
            // characters is cut to its first 300, and blind goes as the string 1 or 0. With no
            // warehouse chosen and an empty warehouse list, the warehouse id sent is 0.
            val r = Api.post("panel/count-create", mapOf(
                "branch_id" to branchId,
                "warehouse_id" to (if (wh == 0) whs.firstOrNull()?.id ?: 0 else wh),
                "blind" to if (blind) "1" else "0",
                "ingredient_ids" to if (scopeKind == "pick") picked.sorted().joinToString(",") else "",
                "note" to note.take(300),
            ))
            // On success the new count's id is read from the response object and passed up. On
            // error the message is shown in the sheet, which can then be submitted again.
            when (r) {
                is ApiResult.Ok -> onCreated(r.result.obj().i("id"))
                is ApiResult.Err -> { busy = false; error = r.message }
            }
        }
    }
    DSheet(wl("sc_start"), onCancel, ::create, wt("sc_create"), 600.dp, busy = busy, error = error) {
        if (whs.size > 1) DPicker(wt("wh_warehouse"), whs.map { it.id to it.name }, wh, { wh = it })
        DSwitch(wt("sc_blind"), blind, { blind = it }, hint = wt("sc_blind_hint"))
        SSegmented(listOf("all" to wt("sc_scope_all"), "pick" to wt("sc_scope_pick")), scopeKind, { scopeKind = it })
        if (scopeKind == "pick") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DSearch(search, { search = it }, 260.dp)
                Spacer(Modifier.weight(1f))
                // This count includes picked ingredients that the current search hides.
                Text("${picked.size}", style = inter(12.sp, FontWeight.SemiBold, NQ.gray))
            }
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(NQ.bg).padding(10.dp)) {
                // The search filters only what is shown. Checked items stay in picked even when
                // filtered out, and each checkbox adds or removes only its own id.
                ings.filter { search.isBlank() || it.name.contains(search.trim(), ignoreCase = true) }
                    .forEach { ing -> DCheck(ing.name, picked.contains(ing.id), { on -> if (on) picked.add(ing.id) else picked.remove(ing.id) }, modifier = Modifier.fillMaxWidth()) }
            }
        }
        DField(wt("wo_comment"), note, { note = it })
    }
}

/**
 * Editable document for one count. Its state lives here and is passed by reference into the save,
 * flush and finalize helpers below.
 */
@Composable
private fun CountDoc(id: Int, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Loadable<ScCount>>(Loadable.Loading) }
    // Typed fact text per line id. It feeds the inputs and every save, and it is rebuilt from the
    // server on each load.
    val facts = remember { mutableStateMapOf<Int, String>() }
    // Set on each edit and cleared by a successful save or a reload; the back action flushes only
    // while this is set.
    val dirty = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val search = remember { mutableStateOf("") }
    // Holds the pending debounced save, so later edits, a manual save, cancellation or disposal
    // can cancel it.
    val autosave = remember { mutableStateOf<Job?>(null) }
    var confirm by remember { mutableStateOf<SConfirmReq?>(null) }
    val approval = remember { mutableStateOf<SApproval?>(null) }
    // Bumping this counter re-runs the load effect; both retry and a successful finalize use it.
    val tick = remember { mutableStateOf(0) }
    LaunchedEffect(tick.value) {
        when (val r = Api.get("panel/count-get", mapOf("id" to id))) {
            is ApiResult.Ok -> {
                val c = ScCount.of(obj(r.result))
                facts.clear()
                // A line with no fact gets an empty string, so every line has an entry; existing
                // facts are formatted for display.
                c.lines.forEach { l -> facts[l.id] = l.fact?.let { SF.q(it) } ?: "" }
                dirty.value = false
                state = Loadable.Loaded(c)
            }
            is ApiResult.Err -> state = Loadable.Failed(r.message)
        }
    }
    // Null while loading or after a failure. In that case the title falls back to the plain id and
    // no status actions are shown.
    val c = state.loaded
    DPage(
        title = c?.let { "${wt("sc_doc")} #${it.id} · ${wt("sc_st_" + it.status)}" }
            ?: "${wt("sc_doc")} #$id",
        subtitle = c?.let {
            listOf(it.branch, it.warehouse, if (it.blind != 0) wt("sc_blind_short") else "", it.note)
                .filter { s -> s.isNotEmpty() }.joinToString(" · ")
        },
        actions = {
            DButton(wl("sc_back"), Icons.AutoMirrored.Outlined.ArrowBack, onClick = {
                CountDocFlushThenBack(c, onBack, scope, dirty, autosave, saving, facts)
            })
            if (c?.status == "draft") {
                // A manual save runs the same path as the autosave and cancels any pending timed
                // save first.
                DButton(wt("sc_save"), Icons.Outlined.Save, onClick = {
                    scope.launch { countDocSave(autosave, saving, facts, dirty, c) }
                })
                DButton(wt("sc_sheet"), Icons.Outlined.Print, onClick = {
                    printSheet(c)
                })
                DButton(wt("sc_cancel"), Icons.Outlined.Cancel, onClick = {
                        confirm = SConfirmReq(wt("sc_cancel"), wt("sc_cancel_confirm"), wt("sc_cancel"), danger = true) {
                            // The pending autosave is cancelled before the cancel request, so a
                            // timed save is not posted after it. On success the document closes;
                            // on error a toast is shown and the document stays open.
                            autosave.value?.cancel()
                            scope.launch {
                                when (val r = Api.post("panel/count-cancel", mapOf("id" to c.id))) {
                                    is ApiResult.Ok -> onBack()
                                    is ApiResult.Err -> Toast.show(r.message)
                                }
                            }
                        }
                })
                // Finalizing asks for confirmation first. CountDocDone starts with no PIN and gets
                // one only if the server asks for approval.
                DButton(wt("sc_do"), Icons.Outlined.Verified, BtnKind.Primary, onClick = {
                        confirm = SConfirmReq(wt("sc_do"), wt("sc_do_confirm"), wt("sc_do")) {
                            scope.launch {
                                // Settle every pending change before submitting; the count is
                                // not submitted while changes remain unsaved.
                                if (countDocSave(autosave, saving, facts, dirty, c)) CountDocDone(scope, tick, approval, c, null)
                            }
                        }
                })
            } else if (c?.status == "done") {
                // Export the done count (book / fact / diff / amount).
                val reportExportHeaders = listOf(
                    wt("techcard_ingredient"), wt("sc_col_unit"), wt("sc_col_book"), wt("sc_col_fact"),
                    wt("sc_col_diff"), wt("sc_col_cost"), wt("sc_col_amount"))
                // The file name carries the count id, and each row follows the header order. The
                // amount cell stays empty for lines without a fact; otherwise a missing amount is
                // shown as zero.
                DExportButton("inventory-${c.id}", reportExportHeaders) {
                    c.lines.map { l ->
                        listOf(
                            l.name, l.unit, l.book?.let { SF.q(it) } ?: "",
                            l.fact?.let { SF.q(it) } ?: "",
                            l.diff?.let { SF.q(it) } ?: "",
                            l.unitCost?.let { SF.q4(it) } ?: "",
                            if (l.fact == null) "" else SF.f2(l.amount ?: 0.0),
                        )
                    }
                }
                DButton(wt("sc_act"), Icons.Outlined.Print, BtnKind.Primary, onClick = {
                    printAct(c)
                })
            }
        },
    ) {
        // Retry bumps the tick and so re-runs the load; the body receives the loaded count as cc.
        DLoad(state, onRetry = { tick.value++ }) { cc ->
            DSearch(search.value, { search.value = it }, 260.dp)
            Spacer(Modifier.height(10.dp))
            // Each edit stores the text, marks the document dirty and restarts the debounced save
            // with the current count.
            CountGrid(cc, facts, search.value) { lid, v ->
                facts[lid] = v
                dirty.value = true
                countDocScheduleSave(scope, autosave, saving, facts, dirty, cc)
            }
        }
    }
    // Cancel any pending autosave when the document closes.
    DisposableEffect(Unit) { CountDocOnDispose(autosave) }
    SConfirmHost(confirm) { confirm = null }
    SApprovalHost(approval.value) { approval.value = null }
}

/* ============================ shared ============================ */

/** '.' and ',' are both accepted as a decimal separator (a numpad gives ','). */
private fun norm(v: String?): String = v?.replace(',', '.')?.trim().orEmpty()

// The count grid lays out the column headers, the count lines filtered by the search text
// and a scrollbar. Book, difference and amount columns are shown only when the count shows book values.
@Composable
private fun CountGrid(c: ScCount, facts: Map<Int, String>, search: String, onFact: (Int, String) -> Unit) {
    // Without book values this gives three columns: ingredient, unit and fact. With them it gives
    // six, with book before fact and with difference and amount after it. A null width makes the
    // ingredient column take the remaining space.
    val cols = buildList {
        add(CountColumn(wt("techcard_ingredient"), null, end = false))
        add(CountColumn(wt("sc_col_unit"), 80.dp, end = false))
        if (c.showBook) add(CountColumn(wt("sc_col_book"), 110.dp, end = true))
        add(CountColumn(wt("sc_col_fact"), 140.dp, end = true))
        if (c.showBook) {
            add(CountColumn(wt("sc_col_diff"), 110.dp, end = true))
            add(CountColumn(wt("sc_col_amount"), 130.dp, end = true))
        }
    }
    // Matching is case-insensitive on the trimmed text. A blank search uses the count's own line
    // list unfiltered.
    val n = search.trim().lowercase()
    val lines = if (n.isEmpty()) c.lines else c.lines.filter { it.name.lowercase().contains(n) }
    // The draft flag is handed to every row.
    val draft = c.status == "draft"

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .border(1.dp, NQ.border, RoundedCornerShape(10.dp))
            .background(NQ.white)
    ) {
        // Each header cell uses its column's width and passes the column's end flag for alignment.
        Row(Modifier.fillMaxWidth().background(NQ.grayLight).padding(vertical = 9.dp)) {
            cols.forEach { col -> CountGridCell(col.w) { STh(col.t, Modifier.fillMaxWidth(), col.end) } }
        }
        val ls = rememberLazyListState()
        Box {
            // The scroll state is shared with touchScroll and the scrollbar, so both follow the
            // same list position.
            LazyColumn(Modifier.touchScroll(ls), state = ls) {
                CountGridItems(lines, draft, facts, c, onFact)
            }
            VerticalScrollbar(
                rememberScrollbarAdapter(ls),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

private data class CountColumn(val t: String, val w: Dp?, val end: Boolean)

/**
 * Builds the shared heading for both printouts. Every text value passes through the escape
 * function before it goes into the HTML, and the done segment and the note paragraph are left out
 * when empty.
 */
private fun header(c: ScCount, t: String): String {
    val e = SPrint::esc
    return "<h1>" + e(t) + " #" + c.id + "</h1><p>" +
        e(c.branch) + " · " + e(c.warehouse) +
        "</p><p>" + e(wt("tr_created")) + ": " + e(SF.at(c.created)) +
        (if (c.doneAt.isEmpty()) "" else " · " + e(wt("sc_done_by")) + ": " + e(SF.at(c.doneAt))) +
        "</p>" +
        (if (c.note.isEmpty()) "" else "<p>" + e(c.note) + "</p>")
}

/**
 * Printable counting sheet in which the fact column is left empty for each line.
 */
private fun printSheet(c: ScCount) {
    val e = SPrint::esc
    // book column only when the count shows book quantities and is not blind
    val book = c.showBook && c.blind == 0
    // Rows are numbered from 1 in count order. The book cell is emitted only when the header also
    // has the book column, so the table stays aligned.
    val rows = c.lines.mapIndexed { i, l ->
        "<tr><td class=\"n\">" + (i + 1) + "</td><td>" + e(l.name) + "</td><td>" + e(l.unit) + "</td>" +
            (if (book) "<td class=\"n\">" + (l.book?.let { SF.q(it) } ?: "") + "</td>" else "") +
            "<td style=\"width:120px\"></td></tr>"
    }.joinToString("")
    val body = header(c, wt("sc_sheet")) +
        "<table><tr><th>#</th><th>" + e(wt("techcard_ingredient")) + "</th><th>" + e(wt("sc_col_unit")) + "</th>" +
        (if (book) "<th>" + e(wt("sc_col_book")) + "</th>" else "") +
        "<th>" + e(wt("sc_col_fact")) + "</th></tr>" +
        rows + "</table>" +
        SPrint.signs(listOf(wt("sc_sign_counted"), wt("sc_sign_checked")))
    // The page opens under a name that includes the count id.
    SPrint.open("count-sheet-" + c.id, SPrint.page(wt("sc_sheet"), body))
}

/**
 * Printable act of the counted result. Lines without a fact are left out, and numbering runs from
 * 1 over the remaining lines.
 */
private fun printAct(c: ScCount) {
    val e = SPrint::esc
    // A positive difference gets a plus sign: 2.5 prints with a leading +, while zero and
    // negatives get none. Unit cost is always written with four decimals and a dot because
    // Locale.US is fixed, so 1.23456 becomes 1.2346.
    val rows = c.lines.filter { it.fact != null }.mapIndexed { i, l ->
        val diff = l.diff ?: 0.0
        "<tr><td class=\"n\">" + (i + 1) + "</td><td>" + e(l.name) + "</td><td>" + e(l.unit) + "</td>" +
            "<td class=\"n\">" + (l.book?.let { SF.q(it) } ?: "") + "</td>" +
            "<td class=\"n\">" + (l.fact?.let { SF.q(it) } ?: "") + "</td>" +
            "<td class=\"n\">" + (if (diff > 0.0) "+" else "") + SF.q(diff) + "</td>" +
            "<td class=\"n\">" + String.format(Locale.US, "%.4f", l.unitCost ?: 0.0) + "</td>" +
            "<td class=\"n\">" + SF.f2(l.amount ?: 0.0) + "</td></tr>"
    }.joinToString("")
    val t = wt("sc_act_title")
    // The result is surplus minus short: a surplus of 40 and a short of 65 give -25.
    val body = header(c, t) +
        "<table><tr><th>#</th><th>" + e(wt("techcard_ingredient")) + "</th><th>" + e(wt("sc_col_unit")) +
        "</th><th>" + e(wt("sc_col_book")) + "</th><th>" + e(wt("sc_col_fact")) +
        "</th><th>" + e(wt("sc_col_diff")) + "</th><th>" + e(wt("sc_col_cost")) +
        "</th><th>" + e(wt("sc_col_amount")) + ", " + e(StockInfo.symbol) + "</th></tr>" + rows +
        "</table><p class=\"tot\">" + e(wt("sc_short")) + ": " + e(sm(c.short)) +
        " · " + e(wt("sc_surplus")) + ": " + e(sm(c.surplus)) +
        " · " + e(wt("sc_result")) + ": " + e(sm(c.surplus - c.short)) + "</p>" +
        SPrint.signs(listOf(wt("sc_sign_resp"), wt("sc_sign_comm"), wt("sc_sign_head")))
    SPrint.open("count-act-" + c.id, SPrint.page(t, body))
}

private fun docLoadable(state: MutableState<Loadable<ScCount>>): Loadable<ScCount> = state.value

private fun setDocLoadable(state: MutableState<Loadable<ScCount>>, loadable: Loadable<ScCount>) {
    state.value = loadable
}

internal fun docDirty(dirty: MutableState<Boolean>): Boolean = dirty.value

internal fun setDocDirty(dirty: MutableState<Boolean>, z: Boolean) {
    dirty.value = z
}

internal fun docSaving(saving: MutableState<Boolean>): Boolean = saving.value

private fun setDocSaving(saving: MutableState<Boolean>, z: Boolean) {
    saving.value = z
}

internal fun docSearch(search: MutableState<String>): String = search.value

internal fun setDocSearch(search: MutableState<String>, s: String) {
    search.value = s
}

internal fun docAutosave(autosave: MutableState<Job?>): Job? = autosave.value

private fun setDocAutosave(autosave: MutableState<Job?>, job: Job?) {
    autosave.value = job
}

private fun docConfirm(confirm: MutableState<SConfirmReq?>): SConfirmReq? = confirm.value

private fun setDocConfirm(confirm: MutableState<SConfirmReq?>, req: SConfirmReq?) {
    confirm.value = req
}

private fun docApproval(approval: MutableState<SApproval?>): SApproval? = approval.value

private fun setDocApproval(approval: MutableState<SApproval?>, approvalValue: SApproval?) {
    approval.value = approvalValue
}

private fun docTick(tick: MutableState<Int>): Int = tick.value

private fun setDocTick(tick: MutableState<Int>, i: Int) {
    tick.value = i
}

/**
 * Every line of the count is sent, not just edited ones, and a line with no entry goes as an empty
 * string. Commas become dots and spaces are trimmed, so " 1,5 " is sent as 1.5, keyed by the line
 * id as a string.
 */
private fun docFactsJson(facts: SnapshotStateMap<Int, String>, c: ScCount): String = jsonOf(c.lines.associate {
    it.id.toString() to (facts[it.id]
        ?: "").replace(',', '.').trim()
})

/** dərhal saxla (debounce-i də dayandırır). */
internal suspend fun countDocSave(
    autosave: MutableState<Job?>,
    saving: MutableState<Boolean>,
    facts: SnapshotStateMap<Int, String>,
    dirty: MutableState<Boolean>,
    c: ScCount
): Boolean {
    // When this runs inside the autosave job itself, that job is the current coroutine's Job and
    // is left alone, because cancelling it would abort this very save. Any other pending autosave
    // is cancelled.
    docAutosave(autosave)?.takeIf { it !== currentCoroutineContext()[Job] }?.cancel(); setDocSaving(saving, true)
    val r = Api.post("panel/count-save", mapOf("id" to c.id, "facts" to docFactsJson(facts, c)))
    // Cleared after the request on both outcomes.
    setDocSaving(saving, false)
    return when (r) {
        is ApiResult.Ok -> {
            // Only success clears dirty. On failure it stays set, so the back action will try to
            // save again.
            setDocDirty(dirty, false); true
        }

        is ApiResult.Err -> {
            Toast.show(r.message); false
        }
    }
}

/** debounce ilə fon saxlaması (1.2s). */
internal fun countDocScheduleSave(
    scope: CoroutineScope,
    autosave: MutableState<Job?>,
    saving: MutableState<Boolean>,
    facts: SnapshotStateMap<Int, String>,
    dirty: MutableState<Boolean>,
    c: ScCount
) {
    // Cancelling the previous job first keeps at most one timed save pending for this document.
    docAutosave(autosave)?.cancel()
    // Each call restarts the 1200 ms wait, so a burst of edits produces one save 1.2 s after the
    // last edit. The launched job then calls countDocSave, which leaves the running autosave Job,
    // that is, itself, uncancelled.
    setDocAutosave(autosave, scope.launch { delay(1200); countDocSave(autosave, saving, facts, dirty, c) })
}

/** Flush any unsaved facts, then leave the count document. */
private fun CountDocFlushThenBack(
    c: ScCount?,
    onBack: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    dirty: MutableState<Boolean>,
    autosave: MutableState<Job?>,
    saving: MutableState<Boolean>,
    facts: SnapshotStateMap<Int, String>,
) {
    // Only a loaded, dirty draft is flushed. A clean or non-draft document, or one not yet loaded,
    // is left at once.
    if (c != null && c.status == "draft" && docDirty(dirty)) {
        scope.launch {
            // onBack runs only after the save succeeds, inside the coroutine; if the save
            // fails, the screen is not left.
            if (countDocSave(autosave, saving, facts, dirty, c)) onBack()
        }
    } else onBack()
}

/** Finalize the count; when the server asks for approval, retry with the entered PIN. */
private fun CountDocDone(
    scope: kotlinx.coroutines.CoroutineScope,
    tick: MutableState<Int>,
    approval: MutableState<SApproval?>,
    cc: ScCount,
    pin: String?,
) {
    scope.launch {
        // The first attempt sends a null PIN; a retry sends the PIN entered in the approval
        // dialog.
        val r = Api.post("panel/count-done", mapOf("id" to cc.id, "approve_pin" to pin))
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(wt("sc_done"))
                // Bumping the tick reloads the document, which then shows its done status together
                // with the export and act actions.
                setDocTick(tick, docTick(tick) + 1)
            }
            is ApiResult.Err -> {
                // An approval error opens the approval dialog, whose callback calls this function
                // again with the entered PIN. Any other error is only shown as a toast.
                if (r.code == "need_approval") {
                    setDocApproval(approval, SApproval(r.message) { p ->
                        CountDocDone(scope, tick, approval, cc, p)
                    })
                } else Toast.show(r.message)
            }
        }
    }
}

/**
 * A null width takes the remaining row space by weight; a fixed width is used as given. Both get
 * the same 10 dp horizontal padding, so cells built with the same width line up across rows.
 */
@Composable
internal fun RowScope.CountGridCell(w: Dp?, c: @Composable () -> Unit) {
    Box(
        if (w == null) Modifier.weight(1f).padding(horizontal = 10.dp)
        else Modifier.width(w).padding(horizontal = 10.dp)
    ) { c() }
}

// One keyed row per count line.
private fun LazyListScope.CountGridItems(
    lines: List<ScLine>,
    draft: Boolean,
    facts: Map<Int, String>,
    c: ScCount,
    onFact: (Int, String) -> Unit,
) {
    // Keying rows by line id keeps each row's state with its line when the search filter changes
    // the list.
    val key: (ScLine) -> Any = { it.id }
    // Following the items(count, key, contentType, itemContent) signature, the next two arguments
    // build the key and the content type from the lines. Each index is then rendered with the
    // grid's data.
    items(
        lines.size,
        StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x2(key, lines),
        StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x3(
            StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x1,
            lines,
        ),
    ) { i ->
        StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x4(
            lines, draft, facts, c, onFact,
        ).invoke(this, i)
    }
}

/** Name cell of a count line. */
internal class StockCountCountGridClosure1x2x1x1x2x1x1(private val line: ScLine) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Long names wrap to at most two lines.
        Text(line.name, style = inter(13.sp, FontWeight.Medium, NQ.black), maxLines = 2)
    }
}

/** Unit cell of a count line. */
internal class StockCountCountGridClosure1x2x1x1x2x1x2(private val line: ScLine) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(line.unit, style = inter(12.sp, color = NQ.gray))
    }
}

/** Book (expected) quantity cell of a count line; empty when the count has none. */
internal class StockCountCountGridClosure1x2x1x1x2x1x3(private val line: ScLine) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text fills the cell width and is right-aligned.
        Text(line.book?.let { SF.q(it) } ?: "", Modifier.fillMaxWidth(), style = inter(13.sp, color = NQ.text2), textAlign = TextAlign.End)
    }
}

/** A typed fact goes to the count's change handler under the line's id. */
internal class StockCountCountGridClosure1x2x1x1x2x1x4x1x1(
    private val onFact: (Int, String) -> Unit,
    private val line: ScLine,
) : (String) -> Unit {
    override fun invoke(v: String) = onFact(line.id, v)
}

/**
 * Adapts the dispose step for the DisposableEffect in CountDoc. Because that effect is keyed on
 * Unit, the step runs when the document leaves the composition.
 */
private fun DisposableEffectScope.CountDocOnDispose(autosave: MutableState<Job?>): DisposableEffectResult =
    StockCountCountDocLambdaLambdaInlinedOnDisposeClosure82x81x1(autosave)

/** Leaving the document must not let a timed save fire afterwards: the pending autosave is cancelled. */
internal class StockCountCountDocLambdaLambdaInlinedOnDisposeClosure82x81x1(
    private val autosave: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        autosave.value?.cancel()
        // The reference is cleared as well, so the state no longer holds the cancelled job.
        autosave.value = null
    }
}
