package az.noqta.desktop.sections.stock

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

@Composable
fun StockScreen(ctx: Ctx) {
    if (ctx.branchId <= 0) { SNoBranch(wt("nav_stock_left")); return }
    rememberStockInfo()
    val scope = rememberCoroutineScope()
    val branchId = ctx.branchId
    // Keyed on branchId, so switching branch builds a new model, and LaunchedEffect(model) loads
    // it again.
    val model = remember(branchId) { StockModel(branchId, scope) }

    var q by remember { mutableStateOf("") }
    // Kept as a State object, not only a delegate, so the sheet actions can close or switch the
    // sheet through sheetState.
    val sheetState = remember { mutableStateOf<StockSheet?>(null) }
    var sheet by sheetState
    var confirm by remember { mutableStateOf<SConfirmReq?>(null) }
    var approval by remember { mutableStateOf<SApproval?>(null) }

    // Initial load, once per branch.
    LaunchedEffect(model) { model.loadAll() }
    // The first run of the warehouse effect below is skipped because the initial load is left to
    // loadAll; only later changes of model.wh reload the stock list.
    var firstWh by remember { mutableStateOf(true) }
    // Warehouse filter changed (after the initial load): reload the stock list.
    LaunchedEffect(model.wh) {
        if (firstWh) firstWh = false
        else { model.rows = Loadable.Loading; model.loadStock() }
    }

    // While the list is loading or has failed, the search works on an empty list.
    val all = model.rows.loaded ?: emptyList()
    // A blank query shows every row. Otherwise the match is a case-insensitive substring of the
    // name only, e.g. " Sug " matches "Brown sugar".
    val n = q.trim().lowercase()
    val filtered = if (n.isEmpty()) all else all.filter {
        it.name.lowercase().contains(n)
    }

    val me = ctx.session
    val canPhoto = me.can("stock_invoice_photo")
    val canStock = me.can("stock")
    val canDocs = me.can("stock_invoices")
    // The stock permission also grants seeing the list.
    val canList = me.can("stock_left") || canStock

    DPage(
        wt("nav_stock_left"),
        wt("stock_lead"),
        {
            if (canList) DSearch(q, { q = it }, 220.dp)
            // The picker appears only with two or more warehouses. The "" option means all
            // warehouses.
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
            StockScreenBody(canList, model, canStock, scope, approval, confirm, filtered, sheet,
                { approval = it }, { sheet = it }, { confirm = it })
        }
    }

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
        // The manual entry reuses the photo sheet, marked as already received.
        StockSheet.Manual -> InvoicePhotoSheet(model.branchId, { sheet = null }, {
            manualSheetAction(model, sheetState, it)
        }, alreadyReceived = true)
        StockSheet.Docs -> InvoiceDocsSheet(model.branchId) { sheet = null }
        null -> {}
    }
    SConfirmHost(confirm) { confirm = null }
    SApprovalHost(approval) { approval = null }
}
