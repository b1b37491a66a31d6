/*
 * Loads an accounting export for a period and a branch scope from the backend and turns it into an
 * Excel workbook. Acc1cScreen keeps the screen state: a period that starts at last month, an
 * all-branches flag, the company record with name and VOEN copies, the loaded export and a busy
 * flag. It passes all of this to the closure that renders the page body. acc1cLoad builds its
 * query with acc1cQuery, calls panel/acc-export and stores the object in data. workbook then turns
 * that JSON into FinXlsx cell grids: a summary sheet, then one sheet per SHEETS entry.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.a
import az.noqta.desktop.core.arr
import az.noqta.desktop.core.d
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.o
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

// Excel sheets: export key, sheet title key and columns (row field to header key).
// A `null` field means the rows come as arrays aligned 1:1 with the headers.
private val SHEETS: List<Triple<String, String, List<Pair<String?, String>>>> = listOf(
    Triple("days", "acc_sh_sales", listOf(
        "day" to "acc_c_day", "branch" to "acc_c_branch", "orders" to "acc_c_orders",
        "total" to "acc_c_total", "cash" to "acc_c_cash", "card" to "acc_c_card",
        "online" to "acc_c_online", "cert" to "acc_c_cert", "bonus" to "acc_c_bonus",
        "account" to "acc_c_account", "discount" to "acc_c_discount",
        "base18" to "acc_c_base18", "vat18" to "acc_c_vat18", "base0" to "acc_c_base0")),
    Triple("returns", "acc_sh_returns", listOf(
        "day" to "acc_c_day", "branch" to "acc_c_branch", "order" to "acc_c_order",
        "amount" to "acc_c_amount", "vat" to "acc_c_vat", "method" to "acc_c_method",
        "reason" to "acc_c_reason")),
    Triple("purchases", "acc_sh_purchases", listOf(
        "day" to "acc_c_day", "branch" to "acc_c_branch", "invoice_no" to "acc_c_invoice",
        "invoice_date" to "acc_c_invoice_date", "supplier" to "acc_c_supplier",
        "voen" to "acc_c_voen", "ingredient" to "acc_c_item", "unit" to "acc_c_unit",
        "qty" to "acc_c_qty", "price" to "acc_c_price", "vat_rate" to "acc_c_vat_rate",
        "vat" to "acc_c_vat", "sum" to "acc_c_sum")),
    Triple("supplier_pays", "acc_sh_supplier_pays", listOf(
        "day" to "acc_c_day", "supplier" to "acc_c_supplier", "amount" to "acc_c_amount",
        "method" to "acc_c_method", "note" to "acc_c_note")),
    Triple("writeoffs", "acc_sh_writeoffs", listOf(
        "day" to "acc_c_day", "branch" to "acc_c_branch", "ingredient" to "acc_c_item",
        "unit" to "acc_c_unit", "qty" to "acc_c_qty", "cost" to "acc_c_price",
        "sum" to "acc_c_sum", "reason" to "acc_c_reason", "note" to "acc_c_note")),
    Triple("shortages", "acc_sh_shortages", listOf(
        null to "acc_c_day", null to "acc_c_branch", null to "acc_c_item",
        null to "acc_c_unit", null to "acc_c_qty", null to "acc_c_price", null to "acc_c_sum")),
    Triple("cash", "acc_sh_cash", listOf(
        "time" to "acc_c_time", "branch" to "acc_c_branch", "doc" to "acc_c_doc",
        "amount" to "acc_c_amount", "reason" to "acc_c_reason", "by" to "acc_c_by")),
    Triple("salary", "acc_sh_salary", listOf(
        "day" to "acc_c_day", "branch" to "acc_c_branch", "employee" to "acc_c_employee",
        "kind" to "acc_c_kind", "period" to "acc_c_period", "amount" to "acc_c_amount",
        "method" to "acc_c_method")),
    Triple("accrued", "acc_sh_accrued", listOf(
        null to "acc_c_period", null to "acc_c_branch", null to "acc_c_employee",
        null to "acc_c_hours", null to "acc_c_gross", null to "acc_c_withhold",
        null to "acc_c_to_pay", null to "acc_c_paid")),
    Triple("staff_meals", "acc_sh_staff_meals", listOf(
        null to "acc_c_day", null to "acc_c_branch", null to "acc_c_order",
        null to "acc_c_menu_sum", null to "acc_c_cost")),
    Triple("menu", "acc_sh_menu", listOf(
        "id" to "acc_c_code", "title" to "acc_c_item", "title_ru" to "acc_c_item_ru",
        "category" to "acc_c_category", "branch" to "acc_c_branch", "unit" to "acc_c_unit",
        "price" to "acc_c_price", "vat" to "acc_c_vat_rate", "barcode" to "acc_c_barcode")),
    Triple("ingredients", "acc_sh_ingredients", listOf(
        "id" to "acc_c_code", "name" to "acc_c_item", "unit" to "acc_c_unit", "cost" to "acc_c_price")),
    Triple("suppliers", "acc_sh_suppliers", listOf(
        "id" to "acc_c_code", "name" to "acc_c_supplier", "voen" to "acc_c_voen",
        "phone" to "acc_c_phone", "bank" to "acc_c_bank")),
    Triple("employees", "acc_sh_employees", listOf(
        "id" to "acc_c_code", "name" to "acc_c_employee", "position" to "acc_c_position",
        "phone" to "acc_c_phone", "branch" to "acc_c_branch")))

// Summary tiles — key matches the backend `summary` key; label comes
// from the acc_s_<key> entry.
internal val TILES: List<Pair<String, Boolean>> = listOf(
    "revenue" to true, "vat" to true, "orders" to false, "returns" to true,
    "purchases" to true, "purchases_vat" to true, "writeoffs" to true,
    "cash_in" to true, "cash_out" to true, "salary" to true)

/**
 * Renders the export page; every piece of state is remembered here so that it survives
 * recomposition and is shared with the content closure.
 */
@Composable
fun Acc1cScreen(ctx: Ctx) {
    // The branch id is read from the context on each composition and used unless the all-branches
    // flag is set.
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    val period = remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.LastMonth)) }
    val all = remember { mutableStateOf(false) }
    val company = remember { mutableStateOf<JsonObject?>(null) }
    // Name and VOEN stay empty strings until the company fetch below fills them.
    val compName = remember { mutableStateOf("") }
    val compVoen = remember { mutableStateOf("") }
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Keyed on Unit, so the company record is fetched once when the screen enters composition. A
    // non-Ok result or a non-object body leaves the state untouched, and no toast is shown.
    LaunchedEffect(Unit) {
        (Api.get(
            "panel/acc-company") as? ApiResult.Ok)?.result?.obj()?.let { o ->
            company.value = o; compName.value = o.s("name"); compVoen.value = o.s("voen")
        }
    }

    DPage(ctx.title, wt(
        "acc_title")) {
        // The content closure receives every state holder and the coroutine scope, so loading and
        // export are driven from there.
        DScroll(content = Acc1cScreenAcc1cScreenClosure2x1(company, scope, compName, compVoen, bid,
            period, data, all, busy))
    }
}

/**
 * When all is true, branch_id is the literal "all"; otherwise it is the current branch, so bid 7
 * gives "7". from and to come from the period's string forms.
 */
internal fun acc1cQuery(bid: Int, all: MutableState<Boolean>, period: MutableState<DPeriod>): Map<String, String> =
    mapOf(
        "branch_id" to if (all.value) "all" else bid.toString(),
        "from" to period.value.fromString, "to" to period.value.toString)

// Fetches the export for the chosen period and branch (or all branches) and keeps it in [data].
internal suspend fun acc1cLoad(busy: MutableState<Boolean>, bid: Int, all: MutableState<Boolean>,
    period: MutableState<DPeriod>, data: MutableState<JsonObject?>): JsonObject? {
    // Busy is raised before the request and lowered after it returns, on both the Ok and Err
    // paths.
    busy.value = true
    val r = Api.get(
        "panel/acc-export", acc1cQuery(bid, all, period), 90)
    busy.value = false
    // On Ok, the body is stored in data and also returned to the caller. On Err, the message is
    // toasted and null is returned, so data keeps whatever was loaded before.
    return when (r) {
        is ApiResult.Ok -> r.result.obj().also { data.value = it }
        is ApiResult.Err -> { Toast.show(r.message); null }
    }
}

// Builds the workbook: a summary sheet followed by one sheet per SHEETS entry.
internal fun workbook(d: JsonObject): ByteArray {
    // The summary values and the company block are read from the export itself, not from the
    // screen state.
    val summary = d.o("summary")
    val comp = d.o("company")
    // A branches entry may be a string cell, whose text is used directly, or an object whose title
    // is used. Blank titles are dropped before the names are joined with commas.
    val branches = d.a("branches").mapNotNull {
        (it.finCell() as? FinXlsx.Cell.S)?.v ?: it.obj().s("title").takeIf { t -> t.isNotBlank() }
    }

    // Summary sheet layout: a title row, then label and value rows for company, VOEN, period and
    // branches, then a blank spacer row, then one row per tile.
    val head = mutableListOf<List<FinXlsx.Cell>>()
    head.add(listOf(FinXlsx.Cell.S(wt("acc_title"))))
    head.add(listOf(FinXlsx.Cell.S(wt(
        "acc_c_company")), FinXlsx.Cell.S(comp.s("name"))))
    head.add(listOf(FinXlsx.Cell.S(wt(
        "acc_c_voen")), FinXlsx.Cell.S(comp.s("voen"))))
    head.add(listOf(FinXlsx.Cell.S(wt(
        "acc_c_period")), FinXlsx.Cell.S("${d.s("from")} — ${d.s("to")}")))
    head.add(listOf(FinXlsx.Cell.S(wt(
        "acc_c_branch")), FinXlsx.Cell.S(branches.joinToString(", "))))
    head.add(emptyList())
    // The Boolean in each TILES pair is ignored here, and every tile is written as a number cell
    // from summary.d(key).
    TILES.forEach { (key, _) ->
        head.add(listOf(FinXlsx.Cell.S(wt(
            "acc_s_$key")), FinXlsx.Cell.N(summary.d(key))))
    }

    // The summary sheet is placed first, so the SHEETS entries follow it in their declared order.
    val sheets = mutableListOf<Pair<String, List<List<FinXlsx.Cell>>>>(wt(
        "acc_sh_summary") to head)
    SHEETS.forEach { (key, title, cols) ->
        val aoa = mutableListOf<List<FinXlsx.Cell>>()
        // The header row holds the translated column labels, in the same order as the row cells
        // below.
        aoa.add(cols.map { (_, lbl) -> FinXlsx.Cell.S(wt(
            lbl)) })
        d.a(key).forEach { el ->
            val row: List<FinXlsx.Cell> = if (cols.first().first == null) {
                el.arr().map { it.finCell() }
            } else {
                val o = el.obj()
                // Cells follow the column order in SHEETS, not the key order inside the row
                // object.
                cols.map { (f, _) -> o[f!!].finCell() }
            }
            aoa.add(row)
        }
        // The sheet name is the translated title key, for example acc_sh_sales for the days data.
        sheets.add(wt(
            title) to aoa)
    }
    // Every sheet is a list of rows of cells; FinXlsx.build turns the ordered sheet list into the
    // file bytes.
    return FinXlsx.build(sheets)
}
