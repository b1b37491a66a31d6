/*
 * Builds the stock screen for one branch: a toolbar with search, a warehouse filter and buttons
 * gated by permissions, a scrolling body of cards, and the modal sheets, confirmations and
 * approval prompts these open. StockScreen owns the screen state (search text, open sheet, pending
 * confirmation, pending approval). It passes that state to StockScreenBody, which wraps each value
 * in SRelay so the cards can read and set it as a MutableState. Sheet completion callbacks go
 * through the *SheetAction helpers, which close the sheet, may show a toast, then call
 * model.reload. Server writes go through postWithApproval, which re-sends with a PIN when the
 * server answers need_approval.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.ApiResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DocumentScanner
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.Loadable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.ui.Modifier
import az.noqta.desktop.sections.pos.PosChoice
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DSheet
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.PlanLockedButton
import az.noqta.desktop.ui.kit.inter
import kotlin.math.abs
import androidx.compose.material3.Switch
import az.noqta.desktop.ui.kit.dSwitchColors
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.ui.draw.clip
import az.noqta.desktop.ui.kit.DIconButton
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.mutableStateListOf
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.num
import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

@Composable
fun StockScreen(ctx: Ctx) {
    // With no branch selected (an id of zero or below), this shows a placeholder and returns
    // before any state or model is created.
    if (ctx.branchId <= 0) { SNoBranch(wt("nav_stock_left")); return }
    rememberStockInfo()
    val scope = rememberCoroutineScope()
    val branchId = ctx.branchId
    // The model is keyed on branchId, so switching branch creates a new StockModel, and the
    // LaunchedEffect(model) below then runs loadAll for it.
    val model = remember(branchId) { StockModel(branchId, scope) }

    var q by remember { mutableStateOf("") }
    // The MutableState object itself is kept, not only its delegate, so the *SheetAction helpers
    // can clear the open sheet through it.
    val sheetState = remember { mutableStateOf<StockSheet?>(null) }
    var sheet by sheetState
    var confirm by remember { mutableStateOf<SConfirmReq?>(null) }
    var approval by remember { mutableStateOf<SApproval?>(null) }

    // Initial load, once per branch.
    LaunchedEffect(model) { model.loadAll() }
    // LaunchedEffect(model.wh) also runs on first composition, when loadAll is already loading.
    // This flag swallows that first run so the stock list is not fetched twice.
    var firstWh by remember { mutableStateOf(true) }
    // Warehouse filter changed (after the initial load): reload the stock list.
    LaunchedEffect(model.wh) {
        // Later runs set rows to Loading first, so the list shows a loading state instead of the
        // previous warehouse's rows while loadStock runs.
        if (firstWh) firstWh = false
        else { model.rows = Loadable.Loading; model.loadStock() }
    }

    // When rows holds no loaded value, the list is empty, so filtering and the body both work on
    // an empty list.
    val all = model.rows.loaded ?: emptyList()
    // The search is a case-insensitive substring match on the name only. A blank or
    // whitespace-only query keeps every row. For example, the query "  Milk " becomes "milk" and
    // matches "Oat milk".
    val n = q.trim().lowercase()
    val filtered = if (n.isEmpty()) all else all.filter {
        it.name.lowercase().contains(n)
    }

    val me = ctx.session
    val canPhoto = me.can("stock_invoice_photo")
    val canStock = me.can("stock")
    val canDocs = me.can("stock_invoices")
    // Both the stock_left and stock permissions grant the read-only list controls (search,
    // warehouse filter, export).
    val canList = me.can("stock_left") || canStock

    DPage(
        wt("nav_stock_left"),
        wt("stock_lead"),
        {
            if (canList) DSearch(q, { q = it }, 220.dp)
            // The warehouse picker appears only when there is more than one warehouse. Its first
            // option has the empty key for all warehouses, and the others are keyed by the
            // warehouse id as a string. Picking one sets model.wh, which triggers the reload
            // effect above.
            if (canList && model.whs.size > 1) {
                val whOpts = buildList {
                    add("" to wt("wh_all"))
                    for (w in model.whs) add(w.id.toString() to w.name)
                }
                DPicker("", whOpts, model.wh, { model.wh = it }, width = 190.dp)
            }
            if (canStock) DButton(
                wl("wh_manage"), Icons.Outlined.Settings, onClick = { sheet = StockSheet.Warehouses }
            )
            if (canPhoto) DButton(
                wl("ip_btn"), Icons.Outlined.DocumentScanner, BtnKind.Primary, onClick = { sheet = StockSheet.Photo }
            )
            if (canStock) DButton(
                wl("ii_manual_btn"), Icons.Outlined.EditNote, onClick = { sheet = StockSheet.Manual }
            )
            if (canDocs) DButton(
                wl("doc_btn"), Icons.Outlined.Description, onClick = { sheet = StockSheet.Docs }
            )

            // The export lambda reads model.rows directly, so the file holds every loaded row
            // whatever the search query. A row with no minimum quantity exports an empty cell.
            if (canList) DExportButton("stock",
                listOf(
                    wt("stock_col_ingredient"), wt("stock_col_qty"),
                    wt("ingredient_unit_label"), wt("io_f_min_qty")
                )
            ) {
                (model.rows.loaded ?: emptyList()).map {
                    listOf(it.name, SF.q(it.qty),
                        it.unit, it.minQty?.let(SF::q) ?: "")
                }
            }
        }
    ) {
        DScroll {
            // The body gets the current values together with setters for approval, sheet and
            // confirmation. These are the same states that the hosts and sheet dispatch below
            // read.
            StockScreenBody(canList, model, canStock, scope, approval, confirm, filtered, sheet,
                { approval = it }, { sheet = it }, { confirm = it })
        }
    }

    // Receive, Adjust and Move carry the row they act on. Photo and Manual both open
    // InvoicePhotoSheet, and Manual passes alreadyReceived = true. Docs only closes on dismiss,
    // without reloading.
    when (val s = sheet) {
        is StockSheet.Receive -> StockReceiveSheet(model, s.r, { sheet = null }, {
            receiveSheetAction(model, sheetState, it)
        })
        is StockSheet.Adjust -> StockAdjustSheet(model, s.r, { sheet = null }, {
            adjustSheetAction(model, sheetState)
        })
        is StockSheet.Move -> StockMoveSheet(model, s.r, { sheet = null }, {
            moveSheetAction(model, sheetState)
        })
        StockSheet.Warehouses -> WarehousesSheet(model) { warehousesSheetAction(model, sheetState) }
        StockSheet.Photo -> InvoicePhotoSheet(model.branchId, { sheet = null }) {
            photoSheetAction(model, sheetState, it)
        }
        StockSheet.Manual -> InvoicePhotoSheet(model.branchId, { sheet = null }, {
            manualSheetAction(model, sheetState, it)
        }, alreadyReceived = true)
        StockSheet.Docs -> InvoiceDocsSheet(model.branchId) { sheet = null }
        null -> {}
    }
    // Each host shows its pending request while it is non-null, and dismissing it clears the
    // state.
    SConfirmHost(confirm) { confirm = null }
    SApprovalHost(approval) { approval = null }
}

// Groups stock rows by category. A filter other than "all" gives a single unnamed group
// of the rows whose category id matches it; otherwise each category gets its own group,
// rows with an unknown category go into a "none" group, and empty groups are dropped.
fun stockCatGroups(
    rows: List<SStockRow>,
    cats: List<SStockCat>,
    filter: String
): List<Pair<String?, List<SStockRow>>> {
    // Any filter other than "all" is compared with the row's catId as a string. So "0" keeps
    // exactly the rows whose catId is 0, and "3" keeps those with catId 3.
    if (filter != "all") {
        return listOf(Pair(null, rows.filter { it.catId.toString() == filter }))
    }
    // With no categories, the result is one unnamed group of all rows. Unlike the path below, this
    // group is kept even when rows is empty.
    if (cats.isEmpty()) return listOf(null to rows)
    val knownCatIds = cats.map { it.id }.toSet()
    val catGroups = cats.map { cat ->
        cat.name to rows.filter { cat.id == it.catId }
    }
    // A row whose catId matches no known category lands in the uncategorized list, whatever its
    // numeric value.
    val uncat = rows.filter { it.catId !in knownCatIds }
    // The "none" group is appended after every category group. Because empty groups are filtered
    // out, it disappears when all rows have a known category.
    return (catGroups + (wt("stockcat_none") to uncat)).filter { it.second.isNotEmpty() }
}

/**
 * Shows one chip per filter with its row count, plus buttons to add a category and to rename or
 * delete the selected one. A name sheet serves both add and rename. The selected filter lives in
 * model.catFilter as a string: "all", "0" for no category, or a category id.
 */
@Composable
internal fun StockCatBar(model: StockModel, rows: List<SStockRow>, onConfirm: (SConfirmReq) -> Unit) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // These are kept as MutableState objects rather than only delegates so that startCatSave's
    // save block can reset them.
    val namingState = remember { mutableStateOf<SStockCat?>(null) }
    var namingCat by namingState
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    val cur = model.catFilter
    val known = model.cats.map { it.id }.toSet()
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The "all" chip counts every row passed in, so its number follows whatever rows the
        // caller supplies.
        PosChoice("${wt("stockcat_all")} · ${rows.size}", cur == "all", onClick = { model.catFilter = "all" })
        for (c in model.cats) {
            val count = rows.count { it.catId == c.id }
            PosChoice("${c.name} · $count", cur == c.id.toString(), onClick = { model.catFilter = c.id.toString() })
        }
        if (model.cats.isNotEmpty()) {
            // "0" selects rows whose category is not among the known ones
            val noCat = rows.count { it.catId !in known }
            PosChoice("${wt("stockcat_none")} · $noCat", cur == "0", onClick = { model.catFilter = "0" })
        }
        DButton(text = wt("stockcat_add"), onClick = { adding = true })
        // Rename and delete appear only when the current filter is a category id. "all" and "0"
        // match no category, so neither button shows.
        model.cats.find { it.id.toString() == cur }?.let { cat ->
            DButton(text = wt("stockcat_rename"), icon = Icons.Outlined.Edit, onClick = { namingCat = cat })
            DButton(
                text = wt("stockcat_delete"), icon = Icons.Outlined.Delete,
                onClick = {
                    onConfirm(
                        SConfirmReq(
                            title = wt("stockcat_delete"),
                            text = wt("stockcat_delete_confirm", cat.name),
                            yes = wt("stockcat_delete"),
                            danger = true
                        ) {
                            // Deletion runs only after the user confirms. It is launched in this
                            // composable's scope with the chosen category and the model.
                            scope.launch(block = StockScreenStockCatBarClosure1x7x2x1x1x1(cat, model))
                        }
                    )
                }
            )
        }
    }
    // One sheet serves both adding (namingCat is null) and renaming. nameState is keyed on
    // namingCat, so the field is re-seeded with the category's name when the target changes, and
    // starts empty when adding.
    if (adding || namingCat != null) {
        val nameState = remember(namingCat) { mutableStateOf(namingCat?.name ?: "") }
        var name by nameState
        // These states are remembered inside the if block, so busy and error reset each time the
        // sheet is closed and opened again.
        val busyState = remember { mutableStateOf(false) }
        val busy by busyState
        val errState = remember { mutableStateOf<String?>(null) }
        var err by errState
        // A name that is blank after trimming is ignored. Otherwise the old error is cleared and
        // startCatSave sets busy and launches the save. Typed input is cut to 60 characters.
        DSheet(
            title = wt("stockcat_name_prompt"),
            onDismiss = { adding = false; namingCat = null },
            onConfirm = {
                val n = name.trim()
                if (n.isBlank()) return@DSheet
                err = null
                startCatSave(scope, busyState, model, namingState, nameState, addingState, errState)
            },
            width = 420.dp, busy = busy,
            confirmEnabled = name.isNotBlank(), error = err,
            content = { DField(wt("stockcat_name_prompt"), name, { name = it.take(60) }) }
        )
    }
}

// ── Stock row view ────────────────────────────────────────────────────────────

@Composable
internal fun StockRowView(
    row: SStockRow,
    model: StockModel,
    onReceive: () -> Unit,
    onAdjust: () -> Unit,
    onMove: () -> Unit,
) {
    // Out of stock wins over low: a quantity of 0 with a minimum of 5 shows "out", and 2 with a
    // minimum of 5 shows "low". A row with no minimum is never low.
    val isOut = row.qty <= 0
    val isLow = row.minQty != null && row.qty < row.minQty
    val (stText, stColor) = when {
        isOut -> wt("stock_status_out") to STone.danger
        isLow -> wt("stock_status_low") to STone.warn
        else  -> wt("stock_status_ok") to STone.ok
    }
    // Çox anbarda və seçili anbar yoxdursa: anbar üzrə bölgü,
    // anbar adı ilə (ad tapılmasa #id).
    val split = if (model.wh.isEmpty() && model.whs.size > 1) {
        // Entries whose absolute quantity is 0.0001 or less are dropped. The rest are sorted by
        // numeric warehouse id, and a key that is not numeric sorts first. Each part uses the
        // warehouse name, or "#key" when none is found. For example, {"2": 3.0, "1": 0.00005}
        // leaves a single part for warehouse 2, followed by the row's unit.
        val names = model.whNames
        val parts = row.byWh.entries
            .filter { abs(it.value) > 0.0001 }
            .sortedBy { it.key.toIntOrNull() }
            .map { "${names[it.key.toIntOrNull() ?: -1] ?: "#${it.key}"} ${SF.q(it.value)}" }
        // When every per-warehouse amount is near zero, no split line is shown.
        if (parts.isEmpty()) null else parts.joinToString(" · ") + " " + row.unit
    } else null
    // Today's date as a ymd string is compared with lot expiry strings below.
    val today = DDate.ymd(DDate.today())

    Row(
        Modifier
            .fillMaxWidth()
            .background(NQ.white)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Name & lots
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(row.name, style = inter(13.sp, FontWeight.SemiBold, NQ.black))
            if (split != null) Text(split, style = inter(12.sp, color = NQ.gray))
            // The lot line appears only when at least one lot has an expiry. It then lists every
            // lot, marking undated ones with exp_no_date.
            val hasExp = row.lots.any { it.expires != null }
            if (hasExp) {
                Text(
                    buildAnnotatedString {
                        row.lots.forEachIndexed { i, l ->
                            if (i > 0) withStyle(SpanStyle(color = NQ.faint)) { append(" · ") }
                            val c = SF.q(l.qty) + " " + row.unit + " " +
                                (  (l.expires?.let { wt("exp_until") + " " + SF.dmy(it) } ?: wt("exp_no_date")))
                            // The expiry is compared with today as a string. An undated lot
                            // compares as "9999", so it is never shown red.
                            val isExp = (l.expires ?: "9999") < today
                            withStyle(SpanStyle(color = if (isExp) NQ.red else NQ.gray)) { append(c) }
                        }
                    },
                    style = inter(12.sp),
                )
            }
            if (row.minQty != null) {
                Text(wt("io_f_min_qty") + ": " + SF.q(row.minQty) + " " + row.unit, style = inter(11.sp, color = NQ.faint))
            }
        }

        // Qty — ümumi say + paket təxmini
        Column(
            Modifier.weight(0.7f),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The quantity turns red only below -0.0005, so tiny negative values show in black.
            Text(
                SF.q(row.qty) + " " + row.unit,
                style = inter(13.sp, FontWeight.SemiBold, if (row.qty < -0.0005) NQ.red else NQ.black),
                textAlign = TextAlign.End,
            )
            // The pack approximation is shown in parentheses only when packApprox returns
            // non-empty text.
            val approx = SUnits.packApprox(row.qty, row.packs)
            if (approx.isNotEmpty()) {
                Text("($approx)", style = inter(11.sp, color = NQ.gray))
            }
        }

        // Actions; they wrap to a second line rather than squeeze a button to nothing.
        FlowRow(
            Modifier.weight(1.3f),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // Inline kateqoriya seçimi
            if (model.cats.isNotEmpty()) {
                // Id 0 is the "none" option. A row whose catId matches no known category shows
                // "none", and any choice goes to model.assignCat.
                DPicker(
                    label = "",
                    options = listOf(0 to wt("stockcat_none")) +
                        model.cats.map { it.id to it.name },
                    value = if (model.cats.any { c -> c.id == row.catId }) row.catId else 0,
                    onValue = { v -> assignCategory(model, row, v) },
                    width = 140.dp,
                )
            }
            SBadge(stText, stColor)
            // Plan bu düyməyə icazə vermirsə kilidli düymə göstərilir.
            val receiveNeed = PlanStore.info.needForButton(".stock-receive-btn")
            if (receiveNeed != null) {
                PlanLockedButton(wt("stock_receive_btn"), receiveNeed)
            } else {
                DButton(wt("stock_receive_btn"), Icons.Outlined.Download, onClick = onReceive)
            }
            DButton(wt("stock_adjust_btn"), Icons.Outlined.RemoveCircleOutline, onClick = onAdjust)
            // Moving stock needs at least two warehouses.
            if (model.whs.size > 1) DButton(wl("wh_move"), Icons.Outlined.SwapHoriz, onClick = onMove)
        }
    }
}

@Composable
internal fun AutostopCard(model: StockModel) {
    // Nothing renders while autostop is null.
    val autostop = model.autostop ?: return
    SCard(wt("autostop_label"), wt("autostop_hint"), trailing = {
        Switch(
            checked = autostop.enabled,
            onCheckedChange = remember(model) { { model.setAutostop(it) } },
            enabled = !model.autostopBusy,
            colors = dSwitchColors(),
        )
    }) {
        if (autostop.enabled) {
            // The stopped list is read only when autostop is enabled. Each entry shows its second
            // element, then its third after the autostop_no label, and the text turns orange when
            // the list is not empty.
            val text = if (autostop.stopped.isEmpty()) wt("autostop_none")
            else wt("autostop_now") + ": " + autostop.stopped.joinToString(", ") {
                "${it.second} (${wt("autostop_no")} ${it.third})"
            }
            Text(
                text,
                style = inter(13.sp, color = if (autostop.stopped.isEmpty()) NQ.gray else NQ.orange),
            )
        }
    }
}

@Composable
fun ExpiryCard(model: StockModel, onWriteOff: (SExpiry) -> Unit) {
    // Nothing renders while expiry is null, and an empty list shows exp_none. The day stepper
    // passes expDays ± 1 to changeExpDays, so any limits on the range are applied there.
    val list = model.expiry ?: return
    SCard(
        wt("exp_title"),
        extra = {
            Text(
                wt("exp_within"),
                style = inter(12.sp, color = NQ.gray),
            )
            DIconButton(Icons.Outlined.Remove, size = 28.dp, onClick = { model.changeExpDays(model.expDays - 1) })
            Text(
                "${model.expDays}",
                style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                modifier = Modifier.widthIn(min = 22.dp),
                textAlign = TextAlign.Center,
            )
            DIconButton(Icons.Outlined.Add, size = 28.dp, onClick = { model.changeExpDays(model.expDays + 1) })
            Text(
                wt("exp_days"),
                style = inter(12.sp, color = NQ.gray),
            )
        },
    ) {
        if (list.isEmpty()) {
            Text(
                wt("exp_none"),
                style = inter(13.sp, color = NQ.gray),
            )
        } else {
            Column {
                for (e in list) {
                    Row(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (e.expired) NQ.softRed else NQ.white)
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The warehouse and lot parts are left out when empty, so a lot with
                        // neither shows only the name.
                        val label = e.name +
                            (if (e.warehouse.isEmpty()) "" else " · ${e.warehouse}") +
                            (if (e.lotNo.isEmpty()) "" else " · ${wt("lot_no")} ${e.lotNo}")
                        Text(label, Modifier.weight(1f), style = inter(13.sp, FontWeight.Medium, NQ.black))
                        Text(
                            "${SF.q(e.qty)} ${e.unit} · ${sm(e.cost)}",
                            Modifier.width(200.dp),
                            style = inter(13.sp, color = NQ.text2),
                            textAlign = TextAlign.End,
                        )
                        Text(
                            (if (e.expired) wt("exp_expired") else wt("exp_until")) + " " +
                                SF.dmy(e.expires),
                            Modifier.width(170.dp),
                            style = inter(
                                13.sp,
                                if (e.expired) FontWeight.SemiBold else FontWeight.Normal,
                                if (e.expired) NQ.red else STone.warn,
                            ),
                        )
                        // The fixed-width box keeps the columns aligned whether or not a button is
                        // present, and write-off is offered only for expired lots.
                        Box(Modifier.width(140.dp), contentAlignment = Alignment.CenterEnd) {
                            if (e.expired) {
                                DButton(wt("exp_writeoff"), Icons.Outlined.Delete, onClick = { onWriteOff(e) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Semi-product production: the warehouse picker, the lines of semi-products to produce with a
 * write-off preview of their recipe ingredients, and the production journal.
 */
@Composable
internal fun ProductionCard(model: StockModel, onConfirm: (SConfirmReq) -> Unit) {
    val scope = rememberCoroutineScope()
    // A semi-product is producible only when its semi flag is non-zero, its semiMode is not
    // "expand", and its yield is positive. A missing yield counts as 0 and excludes it.
    val semis = model.ings.filter { it.semi != 0 && it.semiMode != "expand" && (it.semiYield ?: 0.0) > 0 }
    val byId = model.ings.associateBy { it.id }
    // The lines survive recomposition and are edited in place through each ProdLine's semiId and
    // qty.
    val lines = remember { mutableStateListOf<ProdLine>() }
    // The target warehouse starts as model.currentWh and is reset to it whenever the warehouse
    // filter changes, which overrides any manual choice.
    val whState = remember { mutableStateOf(model.currentWh) }
    var whId by whState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // This local wrapper passes every state produce needs. The button calls it with force false.
    fun produce(force: Boolean) = produce(lines, scope, busyState, model, onConfirm, semis, whState, force)
    var journalOpen by remember { mutableStateOf(false) }
    LaunchedEffect(model.wh) { whId = model.currentWh }

    // Start over with one line for the first semi when there are no lines or a line points at a semi that is gone.
    LaunchedEffect(semis.map { it.id }) {
        // The effect is keyed on the list of semi ids, so it runs again when semis appear,
        // disappear or change order.
        if (semis.isNotEmpty() && (lines.isEmpty() || lines.any { l -> semis.none { it.id == l.semiId } })) {
            lines.clear(); lines.add(ProdLine(semis.first().id))
        }
    }

    // Preview: write-off by raw product + aggregate cost.
    val preview = run {
        // Each line needs a known semi, a positive numeric quantity and a positive yield, or it is
        // skipped. Cost adds ing.cost times the quantity, and each recipe item needs r.qty / yield
        // × quantity. For example, a recipe with 2 of flour, yield 4 and quantity 6 needs 2/4×6 =
        // 3 of flour.
        var cost = 0.0
        // A LinkedHashMap sums the same raw ingredient across lines and keeps the order in which
        // ingredients were first seen.
        val need = LinkedHashMap<Int, Double>()
        lines.forEach { l ->
            val ing = byId[l.semiId] ?: return@forEach
            val n = num(l.qty)?.takeIf { it > 0 } ?: return@forEach
            val y = ing.semiYield?.takeIf { it > 0 } ?: return@forEach
            cost += ing.cost * n
            ing.recipe.forEach { r -> need[r.ingredientId] = (need[r.ingredientId] ?: 0.0) + (r.qty / y) * n }
        }
        // Recipe ingredients missing from model.ings are left out of the text, and an empty result
        // hides the preview.
        val parts = need.entries.mapNotNull { (id, q) -> byId[id]?.let { "${it.name} ${SF.q4(q)} ${it.unit}" } }
        if (parts.isEmpty()) "" else "${wt("semi_will_write_off")}: ${parts.joinToString(", ")} · ${wt("semi_cost_label")} ≈ ${sm(cost)}"
    }

    SCard(wt("semi_produce_title"),
        actions = {
            if (semis.isNotEmpty()) {
                if (model.whs.size > 1) {
                    // The warehouse picker appears only with more than one warehouse. Otherwise
                    // whId stays model.currentWh.
                    DPicker(value = whId, onChange = { whId = it }, items = model.whs.map { it.id to it.name },
                        placeholder = "", width = 170.dp)
                }
                DButton(wl("pr_more"), Icons.Outlined.Add) {
                    // A new line always starts on the first semi-product.
                    semis.firstOrNull()?.let { lines.add(ProdLine(it.id)) }
                }
                DButton(wt("semi_produce_btn"), kind = BtnKind.Primary, disabled = busy) { produce(false) }
            }
        },
        body = {
            if (semis.isEmpty()) {
                Text(wt("semi_none"), style = inter(13.sp, color = NQ.gray))
            } else {
            lines.forEach { l ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    DPicker(value = l.semiId, onChange = { l.semiId = it },
                        items = semis.map { it.id to "${it.name} (${it.unit})" },
                        placeholder = "", width = 300.dp)
                    DInput(value = l.qty, onValueChange = { l.qty = it },
                        modifier = Modifier.width(120.dp), placeholder = wt("semi_qty"),
                        numeric = true)
                    Text(byId[l.semiId]?.unit ?: "", modifier = Modifier.widthIn(min = 30.dp),
                        style = inter(13.sp, color = NQ.gray))
                    // The remove button is hidden while only one line is left, so at least one
                    // line always remains.
                    if (lines.size > 1) DIconButton(Icons.Outlined.Close) { lines.remove(l) }
                }
            }
            if (preview.isNotEmpty()) Text(preview, style = inter(12.sp, color = NQ.gray))
            }
            if (model.productions.isNotEmpty()) {
                // The journal appears only when there are productions. Its header shows the count,
                // and clicking toggles journalOpen.
                SDisclosure("${wt("pr_journal")} (${model.productions.size})", journalOpen, { journalOpen = !journalOpen }) {
                    ProductionJournalContent(model, onConfirm)
                }
            }
        })
}

/**
 * These get and set helpers are thin wrappers over a MutableState's value, used by the
 * non-composable helpers in this file.
 */
private fun getSearch(searchState: MutableState<String>): String {
    return searchState.value
}

private fun setSearch(searchState: MutableState<String>, s: String) {
    searchState.value = s
}

private fun getSheet(sheetState: MutableState<StockSheet?>): StockSheet? {
    return sheetState.value
}

internal fun setSheet(sheetState: MutableState<StockSheet?>, sheet: StockSheet?) {
    sheetState.value = sheet
}

private fun getConfirm(confirmState: MutableState<SConfirmReq?>): SConfirmReq? {
    return confirmState.value
}

internal fun setConfirm(confirmState: MutableState<SConfirmReq?>, req: SConfirmReq?) {
    confirmState.value = req
}

private fun getApproval(approvalState: MutableState<SApproval?>): SApproval? {
    return approvalState.value
}

private fun setApproval(approvalState: MutableState<SApproval?>, approval: SApproval?) {
    approvalState.value = approval
}

private fun getFirstWh(firstWhState: MutableState<Boolean>): Boolean {
    return firstWhState.value
}

private fun setFirstWh(firstWhState: MutableState<Boolean>, z: Boolean) {
    firstWhState.value = z
}

// Asks for confirmation, then writes off the expiring lot (with approval if the server requires one).
internal fun writeOffLot(
    scope: CoroutineScope,
    approvalState: MutableState<SApproval?>,
    model: StockModel,
    confirmState: MutableState<SConfirmReq?>,
    l: SExpiry,
) {
    // The confirmation is a danger action. Nothing is posted until the user accepts.
    setConfirm(
        confirmState,
        SConfirmReq(
            wt("exp_writeoff"),
            wt("exp_writeoff_confirm", l.name, SF.q(l.qty) + " " + l.unit),
            wt("exp_writeoff"),
            true,
        ) {
            // The note holds the formatted expiry date, with " · " and the lot number appended
            // only when a lot number is present.
            val note = wt("exp_note", SF.dmy(l.expires)) + if (l.lotNo.isEmpty()) "" else " · " + l.lotNo
            // The first attempt goes without a PIN. If the server demands approval, the approval
            // state is set and the user's PIN re-sends the same write-off.
            postWithApproval(
                scope,
                { setApproval(approvalState, it) },
                writeOffLotBlock(model, l, note),
            ) {
                // On success this shows a toast and reloads the model so the expiry and stock
                // cards refresh.
                Toast.show(wt("exp_written_off"))
                model.reload()
            }
        },
    )
}

/**
 * Each sheetDone variant closes the sheet first, then may show a toast, then reloads the model.
 * They differ only in the message.
 */
private fun sheetDoneWithMessage(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) {
    setSheet(sheetState, null)
    Toast.show(msg)
    model.reload()
}

private fun sheetDoneAdjusted(model: StockModel, sheetState: MutableState<StockSheet?>) {
    setSheet(sheetState, null)
    Toast.show(wt("stock_adjust_success"))
    model.reload()
}

private fun sheetDoneMoved(model: StockModel, sheetState: MutableState<StockSheet?>) {
    setSheet(sheetState, null)
    Toast.show(wt("wh_moved"))
    model.reload()
}

/**
 * This variant closes the sheet and reloads without a toast.
 */
private fun sheetDoneReload(model: StockModel, sheetState: MutableState<StockSheet?>) {
    setSheet(sheetState, null)
    model.reload()
}

private fun sheetDoneWithMessage2(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) {
    setSheet(sheetState, null)
    Toast.show(msg)
    model.reload()
}

private fun sheetDoneWithMessage3(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) {
    setSheet(sheetState, null)
    Toast.show(msg)
    model.reload()
}

internal fun getNaming(namingState: MutableState<SStockCat?>): SStockCat? {
    return namingState.value
}

internal fun setNaming(namingState: MutableState<SStockCat?>, cat: SStockCat?) {
    namingState.value = cat
}

private fun getAdding(addingState: MutableState<Boolean>): Boolean {
    return addingState.value
}

internal fun setAdding(addingState: MutableState<Boolean>, z: Boolean) {
    addingState.value = z
}

internal fun getName(nameState: MutableState<String>): String {
    return nameState.value
}

private fun setName(nameState: MutableState<String>, s: String) {
    nameState.value = s
}

private fun getBusy(busyState: MutableState<Boolean>): Boolean {
    return busyState.value
}

internal fun setBusy(busyState: MutableState<Boolean>, z: Boolean) {
    busyState.value = z
}

private fun getError(errorState: MutableState<String?>): String? {
    return errorState.value
}

internal fun setError(errorState: MutableState<String?>, s: String?) {
    errorState.value = s
}

private fun startCatSave(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    model: StockModel,
    namingState: MutableState<SStockCat?>,
    nameState: MutableState<String>,
    addingState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    // Busy is set before launching, so the sheet shows as busy from the first frame. Every state
    // is handed to the save block.
    setBusy(busyState, true)
    scope.launch(block = saveCategoryBlock(model, namingState, nameState, addingState, errorState, busyState))
}

/**
 * A value of 0 from the row's picker is the "none" option and is passed on unchanged.
 */
private fun assignCategory(model: StockModel, row: SStockRow, cat: Int) {
    model.assignCat(row, cat)
}

private fun getWh(whState: MutableState<Int>): Int {
    return whState.value
}

/** The scrolling body of the stock screen: the cards of [StockScreenStockScreenClosure5x1] over the screen's states. */
@Composable
internal fun ColumnScope.StockScreenBody(
    canList: Boolean, model: StockModel, canStock: Boolean, scope: CoroutineScope,
    approval: SApproval?, confirm: SConfirmReq?, filtered: List<SStockRow>, sheet: StockSheet?,
    onApproval: (SApproval?) -> Unit, onSheet: (StockSheet?) -> Unit, onConfirm: (SConfirmReq?) -> Unit,
) {
    // Approval, confirmation and sheet are wrapped in SRelay so the closure sees them as
    // MutableState. It is then invoked with this ColumnScope as receiver.
    StockScreenStockScreenClosure5x1(
        canList, model, canStock, scope, SRelay(approval, onApproval), SRelay(confirm, onConfirm),
        filtered, SRelay(sheet, onSheet),
    ).invoke(this)
}

/** A screen's state seen as a [MutableState]: reads the value it was given, writes through [set]. */
private class SRelay<T>(private val v: T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * The getter returns the value captured at construction, so writing does not change what this
     * same relay reads. The new value is seen only when recomposition builds a new relay.
     */
    override var value: T
        get() = v
        set(x) = set(x)
    /**
     * These let callers destructure the relay as (value, setter), as with other MutableState
     * values.
     */
    override fun component1(): T = v
    override fun component2(): (T) -> Unit = set
}

/** Sends [block] without a PIN; when the server asks for approval, [onApproval] gets a request that sends it again with the PIN. */
internal fun postWithApproval(
    scope: CoroutineScope,
    onApproval: (SApproval) -> Unit,
    block: suspend (String) -> ApiResult,
    pin: String = "",
    onOk: () -> Unit,
) {
    // On Ok, onOk runs. An Err with code need_approval hands onApproval a request whose PIN
    // callback calls this function again with the same block and onOk, so another need_approval
    // prompts again. Any other error is shown as a toast.
    scope.launch {
        when (val r = block(pin)) {
            is ApiResult.Ok -> onOk()
            is ApiResult.Err ->
                if (r.code == "need_approval") onApproval(SApproval(r.message) { p -> postWithApproval(scope, onApproval, block, p, onOk) })
                else Toast.show(r.message)
        }
    }
}

/**
 * The closure receives the PIN string that postWithApproval passes on each attempt.
 */
internal fun writeOffLotBlock(model: StockModel, l: SExpiry, note: String): suspend (String) -> ApiResult =
    StockScreenStockScreenWriteOffLotClosure1x2(model, l, note)

/**
 * This adapts the category-save closure to a coroutine block that runs in the launched scope.
 */
internal fun saveCategoryBlock(
    model: StockModel, naming: MutableState<SStockCat?>, name: MutableState<String>, adding: MutableState<Boolean>,
    error: MutableState<String?>, busy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = { StockScreenStockCatBarClosure3x1x1(model, naming, name, adding, error, busy).invoke(this) }

/**
 * The journal rendering is delegated to a closure built from the model and the confirmation
 * callback.
 */
@Composable
internal fun ColumnScope.ProductionJournalContent(model: StockModel, onConfirm: (SConfirmReq) -> Unit) =
    with(StockScreenProductionCardClosure5x3(model, onConfirm)) { invoke() }

/**
 * Receive, photo and manual entry toast the message their sheet returns. Adjust and move use fixed
 * messages, and warehouses only reloads.
 */
internal fun receiveSheetAction(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) =
    sheetDoneWithMessage(model, sheetState, msg)

internal fun adjustSheetAction(model: StockModel, sheetState: MutableState<StockSheet?>) = sheetDoneAdjusted(model, sheetState)

internal fun moveSheetAction(model: StockModel, sheetState: MutableState<StockSheet?>) = sheetDoneMoved(model, sheetState)

internal fun warehousesSheetAction(model: StockModel, sheetState: MutableState<StockSheet?>) = sheetDoneReload(model, sheetState)

internal fun photoSheetAction(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) =
    sheetDoneWithMessage2(model, sheetState, msg)

internal fun manualSheetAction(model: StockModel, sheetState: MutableState<StockSheet?>, msg: String) =
    sheetDoneWithMessage3(model, sheetState, msg)
