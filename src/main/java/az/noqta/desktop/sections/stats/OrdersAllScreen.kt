/*
 * Shows a filterable order archive with date range, branch, status and search text, plus totals
 * and a paged list of orders. OrdersAllScreen keeps every filter and result in remembered
 * MutableState holders and passes them to loadOrders. loadOrders calls the panel/order-archive
 * endpoint and writes the rows, totals, more flag, page number, error and branch list back into
 * those holders. Changing the dates, branch, status or refresh tick reloads page 1, while search
 * edits reload after a 350 ms pause. Each order is drawn by ArRowView, which expands to show its
 * item lines on click and can start a print job.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.sections.pos.PosPrint
import az.noqta.desktop.sections.pos.PrintChoiceButton
import az.noqta.desktop.sections.pos.fmt2
import az.noqta.desktop.ui.kit.DBadge
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.orderTypeLabel

import com.google.gson.JsonObject

import java.time.LocalDate

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Order-type label for an archive row. */
private fun arType(t: String, name: String = ""): String = orderTypeLabel(t, name)

/**
 * Whole quantities print without a fraction, so 2.0 gives "2" and 1.5 gives "1.5".
 */
private fun qtyText(q: Double) = if (q % 1.0 == 0.0) q.toLong().toString() else q.toString()

@Composable
internal fun ArLabel(t: String) =
    Text(t, style = inter(12.sp, FontWeight.Medium, NQ.gray), maxLines = 1)

/**
 * The caller's modifier is applied before clip and background, so any size or weight it sets
 * covers the whole rounded tile.
 */
@Composable
internal fun ArSum(label: String, amount: Double, color: Color, modifier: Modifier) =
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(color)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(label, style = inter(12.5.sp, FontWeight.Medium, NQ.text2), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(moneyAzn(amount), style = inter(18.sp, FontWeight.Bold, NQ.black), maxLines = 1)
    }

/**
 * One archive row: a flat grid row that expands (inline) to show its lines.
 */
@Composable
internal fun ArRowView(r: ArRow, session: Session) {
    // This scope belongs to the row's composition, and the print job is launched in it.
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var so the same holder can be handed
    // to the print closure.
    val printing = remember { mutableStateOf(false) }
    // The whole row toggles the detail lines; the hand cursor marks it as clickable.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keeps only the first 16 characters of the timestamp, which drops the seconds from an
        // ISO-style value.
        Text(r.created.take(16), style = inter(12.5.sp, color = NQ.gray), maxLines = 1, modifier = Modifier.width(120.dp))
        Text(r.branch, style = inter(12.5.sp, color = NQ.text2), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(120.dp))
        // The customer column takes all width left over by the fixed-width columns.
        Text(r.customer, style = inter(13.sp, FontWeight.Medium, NQ.black), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text(arType(r.orderType, r.typeName), style = inter(12.5.sp, color = NQ.text2), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(90.dp))
        Text(moneyAzn(r.total), style = inter(13.sp, FontWeight.SemiBold, NQ.black), textAlign = TextAlign.End, maxLines = 1, modifier = Modifier.width(90.dp))
        // Keep paid/void pills top-aligned.
        Box(Modifier.width(210.dp), contentAlignment = Alignment.TopStart) {
            // Void wins over paid: a void row is gray, a paid row is green with teal text, and any
            // other row is amber.
            DBadge(r.payText, if (r.isVoid) NQ.grayLight else if (r.paid) NQ.softGreen else NQ.softAmber, if (r.isVoid) NQ.gray else if (r.paid) NQ.tealDark else NQ.amberText)
        }
        Box(Modifier.width(150.dp), contentAlignment = Alignment.CenterEnd) {
            val pk = r.printKind
            // The button shows only when the row has a print kind and the session allows it:
            // "receipt" needs receipt_print, and any other kind needs precheck_print.
            if (pk != null && session.can(if (pk == "receipt") "receipt_print" else "precheck_print")) {
                val lbl = wt(if (pk == "receipt") "ra_print" else "ra_print_pre")
                // The printer lookup runs once and is remembered, so it is not repeated on each
                // recomposition.
                val hasPrinter = remember { PosPrint.hasReceiptPrinter(r.orderType) }
                // printing is set to true before the launch so the button shows as busy at once;
                // the browser choice is passed on to the job.
                PrintChoiceButton(lbl, hasPrinter, busy = printing.value, onChoose = { browser ->
                    printing.value = true
                    scope.launch(block = OrdersAllScreenArRowViewClosure2x2x2x1x1(r, pk, browser, printing))
                })
            }
        }
    }
    // The detail panel appears directly under the row and closes on the next click.
    if (open) {
        Column(
            Modifier.fillMaxWidth().background(NQ.grayLight).padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            r.lines.forEach { l ->
                Row {
                    Text(qtyText(l.qty) + " × " + l.title, style = inter(13.sp, color = NQ.black), modifier = Modifier.weight(1f))
                    // Each line total is quantity times price, so 2 × 3.5 shows 7.00 as money.
                    Text(moneyAzn(l.qty * l.price), style = inter(13.sp, FontWeight.SemiBold, NQ.black))
                }
            }
            // A discount is listed only when it is above zero. For void rows, "—" stands in for a
            // blank closer, and the note is appended only when present.
            val bits = buildList {
                if (r.discount > 0) add(wt("disc_title_order") + ": −" + moneyAzn(r.discount))
                if (r.employee.isNotBlank()) add(r.employee)
                if (r.isVoid) add(wt("ra_closed_by") + ": " + r.voidBy.ifBlank { "—" } + (if (r.voidNote.isBlank()) "" else " · " + r.voidNote))
            }
            // When no extra details exist, no footer text is drawn.
            if (bits.isNotEmpty()) Text(bits.joinToString(" · "), style = inter(12.sp, color = NQ.gray))
        }
    }
    // The divider follows the expanded details as well, so it always closes the whole entry.
    HorizontalDivider(color = NQ.border)
}

/** Loads one page of the order archive into the screen state. */
internal suspend fun loadOrders(
    loading: MutableState<Boolean>, from: MutableState<LocalDate>, to: MutableState<LocalDate>,
    branch: MutableState<String>, status: MutableState<String>, search: MutableState<String>,
    rows: MutableState<List<ArRow>>, totals: MutableState<JsonObject?>,
    more: MutableState<Boolean>, page: MutableState<Int>, error: MutableState<String?>,
    branches: MutableState<List<Pair<String, String>>>,
    pageNumber: Int,
) {
    // loading is cleared right after the call returns, whatever the outcome, and before the result
    // is handled.
    loading.value = true
    // The search text is trimmed, so adding spaces at either end does not change the query.
    val r = Api.get("panel/order-archive", mapOf(
        "from" to DDate.ymd(from.value),
        "to" to DDate.ymd(to.value),
        "branch_id" to branch.value,
        "status" to status.value,
        "q" to search.value.trim(),
        "page" to pageNumber,
    ), 40)
    loading.value = false
    when (r) {
        is ApiResult.Ok -> {
            val d = obj(r.result)
            val got = os(d, "rows").map { ArRow.of(it) }
            // Page 1 replaces the list, and higher pages are appended, so 40 rows plus a second
            // page of 40 gives 80.
            rows.value = if (pageNumber > 1) rows.value + got else got
            totals.value = o(d, "totals")
            more.value = b(d, "more")
            // All these fields change only on success; an Err keeps the previous rows, totals and
            // page and sets only the message.
            page.value = pageNumber
            error.value = null
            // The branch choices are refreshed from every successful response.
            branches.value = os(d, "branches").map { s(it, "id") to s(it, "title") }
        }
        is ApiResult.Err -> error.value = r.message
    }
}

/**
 * Receipts archive for the whole location: filters, totals and a paged list of orders.
 */
@Composable
fun OrdersAllScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    // The default range is today and the six days before it, seven days in all.
    val from = remember { mutableStateOf(DDate.today().minusDays(6)) }
    val to = remember { mutableStateOf(DDate.today()) }
    val branch = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    val branches = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val rows = remember { mutableStateOf<List<ArRow>>(emptyList()) }
    val totals = remember { mutableStateOf<JsonObject?>(null) }
    val more = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf(1) }
    // loading starts true so the first frame shows loading before the first effect runs.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped by the refresh action to force a reload of page 1 even when no filter has changed.
    val tick = remember { mutableStateOf(0) }

    // Binds all state holders once, so each effect only chooses the page number.
    suspend fun load(pageNumber: Int) =
        loadOrders(loading, from, to, branch, status, search, rows, totals, more, page, error, branches, pageNumber)

    // Reload on filter/date/tick.
    LaunchedEffect(from.value, to.value, branch.value, status.value, tick.value) { load(1) }
    // Debounced search (skips the initial run).
    val firstSearch = remember { mutableStateOf(true) }
    LaunchedEffect(search.value) {
        // The filter effect already loads page 1 on entry, and skipping the first search run
        // avoids a second request.
        if (firstSearch.value) { firstSearch.value = false; return@LaunchedEffect }
        // LaunchedEffect cancels the previous run whenever the search text changes, so this wait
        // restarts on each keystroke and loading happens only after a 350 ms pause.
        delay(350)
        load(1)
    }

    // Export reads rows.value when it runs, so it includes only the pages loaded so far. The
    // customer column joins name and phone and skips blank parts.
    DPage(
        title = wt("nav_stats_receipts"),
        subtitle = wt("orders_all_heading"),
        action = { SRefresh { tick.value++ }; DExportButton("receipts", listOf("#", wt("orders_all_col_date"), wt("orders_all_col_branch"), wt("orders_all_col_customer"), wt("orders_all_col_type"), wt("orders_all_col_total"), wt("ra_payment")), { rows.value.map { r -> listOf(r.id, r.created, r.branch, listOf(r.name, r.phone).filter { it.isNotBlank() }.joinToString(" · "), arType(r.orderType, r.typeName), fmt2(r.total), r.payText) } }) },
    ) {
        // The scrolling body receives the same state holders and scope, so its edits drive the
        // effects above.
        DScroll(
            verticalSpacing = 14.dp,
            content = OrdersAllScreenOrdersAllScreenClosure4x1(
                from, to, branches, branch, status, search, loading, error, totals, rows, ctx, more, scope, page,
            ),
        )
    }
}
