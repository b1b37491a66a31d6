package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.AlertDialog
import androidx.compose.material.Checkbox
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun StockCountScreen(ctx: Ctx) {
    val client = remember { StockClient(ctx.api) }
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<ScCount>>(emptyList()) }
    var load by remember { mutableStateOf(LoadState.Loading) }
    var err by remember { mutableStateOf("") }
    var openId by remember { mutableStateOf<Int?>(null) }
    var creating by remember { mutableStateOf(false) }
    var whs by remember { mutableStateOf<List<SWh>>(emptyList()) }

    val reload: () -> Unit = {
        scope.launch {
            load = LoadState.Loading; err = ""
            client.counts().fold(
                { list = it.orEmpty(); load = LoadState.Ok },
                { err = it.message ?: wt("tr_err_generic"); load = LoadState.Err },
            )
        }
    }
    LaunchedEffect(Unit) { reload() }
    // Runs on every recomposition while the list is still empty, so a failed or empty warehouse
    // fetch launches another request on each redraw until one returns at least one warehouse.
    if (whs.isEmpty()) {
        scope.launch { whs = client.warehouses().getOrNull().orEmpty() }
    }

    // Copied into a local val so the null check smart-casts; while a count is open the detail
    // screen replaces the list, and leaving or deleting clears it and reloads.
    val detailOf = openId
    if (detailOf != null) {
        CountDetail(ctx, client, detailOf, onBack = { openId = null; reload() }, onDeleted = { openId = null; reload() })
        // Returning early also skips the create dialog, so it cannot show over the detail screen.
        return
    }

    Column {
        PageHeader(wt("sc_title")) {
            CtaButton(label = wt("sc_btn_add"), onClick = { creating = true })
        }
        when (load) {
            LoadState.Loading -> Empty(wt("loading"), big = true)
            LoadState.Err -> ErrorBanner(err)
            LoadState.Ok -> {}
        }
        // The empty message appears only after a successful load, not while loading or after an
        // error.
        if (list.isEmpty() && load == LoadState.Ok) Empty(wt("sc_empty"), big = true)
        list.forEach { c -> CountCard(c) { openId = c.id } }
        Spacer(Modifier.height(5.dp))
    }

    if (creating) {
        CountCreate(client, whs, onClose = { creating = false }, onCreated = { id ->
            creating = false; openId = id
        })
    }
}

@Composable
private fun CountCard(c: ScCount, onOpen: () -> Unit) {
    DocRow(
        onClick = onOpen,
        tag = if (c.doneAt.isEmpty()) wt("sc_open") else wt("sc_done"),
        tone = if (c.doneAt.isEmpty()) Clr.orange else Clr.greenDeep,
        top = "${c.warehouse} · ${SF.at(c.created)}",
        bottom = buildString {
            append(if (c.blind != 0) wt("sc_blind") else wt("sc_show_book"))
            append(" · ")
            append(if (c.scope == "category") c.scopeValue else wt("sc_scope_all"))
            if (c.note.isNotEmpty()) append(" · ").append(c.note)
        },
        amount = "", amountTone = Clr.textPrimary,
    )
}

private fun header(c: ScCount, t: String): String {
    // Every dynamic text passes through esc before going into the HTML; numbers and the id are
    // concatenated directly.
    val e = SPrint::esc
    return "<h1>" + e(t) + " #" + c.id + "</h1><p>" +
        e(c.branch) + " · " + e(c.warehouse) +
        "</p><p>" + e(wt("tr_created")) + ": " + e(SF.at(c.created)) +
        (if (c.doneAt.isEmpty()) "" else " · " + e(wt("sc_done_by")) + ": " + e(SF.at(c.doneAt))) +
        "</p>" +
        (if (c.note.isEmpty()) "" else "<p>" + e(c.note) + "</p>")
}

private fun printSheet(c: ScCount) {
    val e = SPrint::esc
    // book column only when the count shows book quantities and is not blind
    val book = c.showBook && c.blind == 0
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
    SPrint.open("count-sheet-" + c.id, SPrint.page(wt("sc_sheet"), body))
}

private fun printAct(c: ScCount) {
    val e = SPrint::esc
    // Only lines with a recorded fact appear in the act; uncounted lines are left out, and
    // numbering restarts over the filtered rows, so row numbers need not match the sheet.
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

// ── YENİ SAYIM ──
@Composable
private fun CountCreate(
    client: StockClient, whs: List<SWh>,
    onClose: () -> Unit, onCreated: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Defaults to the first warehouse, or 0 when none are loaded yet; remember keeps this first
    // value even if the list arrives later.
    var wh by remember { mutableStateOf(whs.firstOrNull()?.id ?: 0) }
    var blind by remember { mutableStateOf(true) }
    var scopeKind by remember { mutableStateOf("all") }
    val scopeSub = remember { mutableStateOf("") }
    // kapsam=sınıf için referans verisi
    var ings by remember { mutableStateOf<List<SIng>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Ingredients load only once the category scope is chosen and only while the cached list is
    // empty, so switching back and forth does not refetch.
    LaunchedEffect(scopeKind) {
        if (scopeKind != "all" && ings.isEmpty()) {
            client.ingredients().fold(
                { ings = it.orEmpty() },
                { error = StockLabelHelper.errMsg(it.message) },
            )
        }
    }
    val cats = remember(ings) {
        // Blank categories are dropped, then duplicates removed and names sorted, so each category
        // shows once in a stable order.
        ings.mapNotNull { it.category.takeIf { c -> c.isNotBlank() } }.distinct().sorted()
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(wt("sc_btn_add")) },
        text = {
            Column {
                whs.forEach { w ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = wh == w.id, onClick = { wh = w.id })
                        Text(w.name)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = blind, onCheckedChange = { blind = it })
                    Text(wt("sc_blind"))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Choosing "all" clears the chosen category so a stale value is not sent with
                    // an all-scope count.
                    RadioButton(selected = scopeKind == "all", onClick = { scopeKind = "all"; scopeSub.value = "" })
                    Text(wt("sc_scope_all"))
                    RadioButton(selected = scopeKind == "category", onClick = { scopeKind = "category" })
                    Text(wt("sc_scope_category"))
                }
                if (scopeKind == "category") {
                    OutlinedTextField(value = search, onValueChange = { search = it }, singleLine = true)
                    // Matching ignores case; an empty search shows every category.
                    cats.filter { it.contains(search, ignoreCase = true) }.forEach { cat ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = scopeSub.value == cat, onClick = { scopeSub.value = cat })
                            Text(cat)
                        }
                    }
                }
                OutlinedTextField(value = note, onValueChange = { note = it })
                if (error.isNotEmpty()) ErrorBanner(error)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true; error = ""
                scope.launch {
                    // Blind is sent as 1 or 0; with category scope and nothing picked, an empty
                    // category value is sent as is.
                    client.countOpen(
                        wh,
                        if (blind) 1 else 0,
                        scopeKind,
                        scopeSub.value,
                        note,
                    ).fold(
                        { b -> busy = false; onCreated(b.id) },
                        { e -> busy = false; error = StockLabelHelper.errMsg(e.message) },
                    )
                }
            }) { Text(wt("sc_btn_add")) }
        },
    )
}
