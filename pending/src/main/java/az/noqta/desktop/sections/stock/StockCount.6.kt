/*
 * Shows stock counts as a list, opens one count's detail, and creates new counts through a dialog.
 * StockCountScreen loads counts and warehouses through a remembered StockClient. The openId state
 * switches the screen to CountDetail, and the creating state overlays CountCreate. Creating a
 * count sets openId to the new id, so the detail view opens at once. Leaving the detail view, or
 * deleting the count, clears openId and reloads the list.
 */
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
    // Remembered so the same client survives recompositions instead of being rebuilt on each one.
    val client = remember { StockClient(ctx.api) }
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<ScCount>>(emptyList()) }
    var load by remember { mutableStateOf(LoadState.Loading) }
    var err by remember { mutableStateOf("") }
    var openId by remember { mutableStateOf<Int?>(null) }
    var creating by remember { mutableStateOf(false) }
    var whs by remember { mutableStateOf<List<SWh>>(emptyList()) }

    // Marks the screen as loading and clears the old error before fetching. On success a null list
    // becomes empty; on failure the message is shown, or the generic label when the message is
    // null.
    val reload: () -> Unit = {
        scope.launch {
            load = LoadState.Loading; err = ""
            client.counts().fold(
                { list = it.orEmpty(); load = LoadState.Ok },
                { err = it.message ?: wt("tr_err_generic"); load = LoadState.Err },
            )
        }
    }
    // Keyed on Unit, so the first load runs once when the screen enters composition.
    LaunchedEffect(Unit) { reload() }
    // getOrNull turns a failed fetch into an empty list. The check therefore stays true, and later
    // recompositions launch the fetch again until warehouses arrive.
    if (whs.isEmpty()) {
        scope.launch { whs = client.warehouses().getOrNull().orEmpty() }
    }

    // Copied to a local val so the delegated nullable state can be smart-cast to Int below.
    val detailOf = openId
    if (detailOf != null) {
        CountDetail(ctx, client, detailOf, onBack = { openId = null; reload() }, onDeleted = { openId = null; reload() })
        // Returning early keeps the list and the create dialog out of composition while a detail
        // is open.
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
        // Checked against Ok so the empty message is not shown during loading or after an error.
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
            // Any non-zero blind value counts as blind.
            append(if (c.blind != 0) wt("sc_blind") else wt("sc_show_book"))
            append(" · ")
            // Only the "category" scope shows its value; every other scope shows the all-items
            // label.
            append(if (c.scope == "category") c.scopeValue else wt("sc_scope_all"))
            if (c.note.isNotEmpty()) append(" · ").append(c.note)
        },
        amount = "", amountTone = Clr.textPrimary,
    )
}


// ── YENİ SAYIM ──
@Composable
private fun CountCreate(
    client: StockClient, whs: List<SWh>,
    onClose: () -> Unit, onCreated: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Defaults to the first warehouse id, or 0 when none have loaded. Because remember has no key,
    // warehouses that arrive later do not change this choice.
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
    // Re-runs whenever scopeKind changes. Ingredients are fetched only for a non-"all" scope and
    // only while none are loaded, so switching back and forth after a successful fetch does not
    // refetch.
    LaunchedEffect(scopeKind) {
        if (scopeKind != "all" && ings.isEmpty()) {
            client.ingredients().fold(
                { ings = it.orEmpty() },
                { error = StockLabelHelper.errMsg(it.message) },
            )
        }
    }
    // Keeps non-blank categories, removes duplicates and sorts them. For example, Milk, blank,
    // Bread, Milk becomes Bread, Milk. The list is recomputed only when ings changes.
    val cats = remember(ings) {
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
                    // Choosing all also clears the chosen category, so a stale value is not sent
                    // with an all-scope count.
                    RadioButton(selected = scopeKind == "all", onClick = { scopeKind = "all"; scopeSub.value = "" })
                    Text(wt("sc_scope_all"))
                    RadioButton(selected = scopeKind == "category", onClick = { scopeKind = "category" })
                    Text(wt("sc_scope_category"))
                }
                if (scopeKind == "category") {
                    OutlinedTextField(value = search, onValueChange = { search = it }, singleLine = true)
                    // Case-insensitive substring match on the search text; empty search text
                    // matches every category.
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
                    // Blind is sent as 1 or 0. Both outcomes clear busy; success passes the new
                    // count's id up so the parent can open it.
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
