package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.openFileDialog

import com.google.gson.JsonObject

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/* Ingredients: list with costs, limits, packs and supplier prices; edit, import and delete; the cost method. */

internal fun emptyListMessage(): String = wt("ingredient_empty")

/** One table row: the cells in the order of the columns. */
internal fun IngredientRowContent(
    cols: List<MCol>, prices: MutableState<JsonObject>, editing: MutableState<Ing?>, semiFor: MutableState<Ing?>,
    pricesFor: MutableState<Ing?>, askDelete: MutableState<Ing?>,
): @Composable RowScope.(Ing) -> Unit = { ing ->
    MCell(cols[0]) { IngredientCell(ing) }
    MCell(cols[1]) { IngredientUnitCell(ing).run { invoke() } }
    MCell(cols[2]) { IngredientCostCell(ing).run { invoke() } }
    MCell(cols[3]) { IngredientMinQtyCell(ing).run { invoke() } }
    MCell(cols[4]) { IngredientMaxQtyCell(ing).run { invoke() } }
    MCell(cols[5]) { MText(ing.shelf?.toString() ?: "", alignEnd = true) }
    MCell(cols[6]) { MText(nutritionLine(ing.o), size = 12f) }
    MCell(cols[7]) { MText(ing.packs.joinToString(", ") { "${it.name} = ${mq(it.qty)} ${ing.unit}" }, size = 12f) }
    MCell(cols[8]) { MText(prices.value.os(ing.id.toString()).joinToString(", ") { "${s(it, "supplier")} ${cur(dn(it, "price") ?: 0.0)}" }, size = 12f) }
    MCell(cols[9]) { IngredientActionsCell(ing, editing, semiFor, pricesFor, askDelete).run { invoke() } }
}

/** Reads a spreadsheet and asks the server for a preview (apply=0); applying is [importIngredients]. */
private fun startIngredientImport(scope: kotlinx.coroutines.CoroutineScope, preview: MutableState<Pair<String, JsonObject>?>) {
    val f = openFileDialog(wt("io_import"), listOf("xlsx", "csv", "txt")) ?: return
    val rows = runCatching { MSheet.read(f) }.getOrNull()
    if (rows == null) { Toast.show(wt("io_read_failed")); return }
    if (rows.isEmpty()) { Toast.show(wt("io_no_rows")); return }
    val json = mJson(rows)
    scope.launch {
        when (val r = Api.post("panel/ingredient-import", mapOf("rows" to json, "apply" to "0"), timeoutSec = 60)) {
            is ApiResult.Ok -> preview.value = json to obj(r.result)
            is ApiResult.Err -> Toast.show(r.message)
        }
    }
}

@Composable
fun MenuIngredientsScreen(ctx: Ctx) {
    rememberMInfo()
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    val state = remember { mutableStateOf<Loadable<List<Ing>>>(Loadable.Loading) }
    val prices = remember { mutableStateOf(JsonObject()) }
    LaunchedEffect(tick.value) { coroutineScope(MenuIngredientsMenuIngredientsScreenClosure1x1x1(prices, state)) }

    val search = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<Ing?>(null) }
    val semiFor = remember { mutableStateOf<Ing?>(null) }
    val pricesFor = remember { mutableStateOf<Ing?>(null) }
    val askDelete = remember { mutableStateOf<Ing?>(null) }
    val preview = remember { mutableStateOf<Pair<String, JsonObject>?>(null) }
    val previewBusy = remember { mutableStateOf(false) }
    val previewError = remember { mutableStateOf<String?>(null) }

    DPage(wt("nav_menu_warehouse"), actions = {
        DSearch(search.value, { search.value = it })
        DButton(wt("io_import"), Icons.Outlined.FileUpload) { previewError.value = null; startIngredientImport(scope, preview) }
    }) {
        MBody {
            CostMethodCard()
            DLoad(state.value, onRetry = MenuIngredientsMenuIngredientsScreenClosure3x1x1x1x1(tick)) { list ->
                IngredientsTable(search, editing, prices, semiFor, pricesFor, askDelete)(list)
            }
        }
    }

    editing.value?.let { ing -> IngEditSheet(ing, onClose = { editing.value = null }, onSaved = { editing.value = null; reload(tick) }) }
    askDelete.value?.let { ing ->
        DConfirm(wt("ingredient_delete_btn"), ing.name, wt("ingredient_delete_btn"), danger = true,
            onDismiss = { askDelete.value = null }, onConfirm = { askDelete.value = null; scope.launch { deleteIngredient(ing, tick) } })
    }
    preview.value?.let { (json, p) ->
        MImportPreview(p, previewBusy.value, onDismiss = { preview.value = null }, error = previewError.value, onConfirm = {
            previewBusy.value = true
            scope.launch { importIngredients(json, previewBusy, preview, tick, previewError) }
        })
    }
}

/** Edits name, unit, cost and limits; it is saved as a one-row import keyed by the id. */
@Composable
private fun IngEditSheet(ing: Ing, onClose: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(ing.name) }
    val unit = remember { mutableStateOf(ing.unit) }
    val cost = remember { mutableStateOf(mField(ing.cost)) }
    val minQty = remember { mutableStateOf(mField(ing.minQty)) }
    val maxQty = remember { mutableStateOf(mField(ing.maxQty)) }
    val shelf = remember { mutableStateOf(ing.shelf?.toString() ?: "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    DSheet(ing.name, onClose = onClose, saveLabel = wt("bl_save"), busy = busy.value, error = error.value, onSave = {
        val row = mapOf("id" to ing.id.toString(), "name" to name.value.trim(), "unit" to unit.value.trim(), "cost_per_unit" to mDot(cost.value),
            "min_qty" to mDot(minQty.value), "max_qty" to mDot(maxQty.value), "shelf_days" to shelf.value.trim())
        busy.value = true; error.value = null
        scope.launch {
            val r = Api.post("panel/ingredient-import", mapOf("rows" to mJson(listOf(row)), "apply" to "1"))
            busy.value = false
            when (r) {
                is ApiResult.Ok -> { Toast.show(wt("ingredient_saved")); onSaved() }
                is ApiResult.Err -> error.value = r.message
            }
        }
    }) {
        DField(wt("ingredient_name_label"), name.value, { name.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("ingredient_unit_label"), unit.value, { unit.value = it }, modifier = Modifier.width(110.dp))
            DField(wt("io_f_cost_per_unit"), cost.value, { cost.value = it }, modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("io_f_min_qty"), minQty.value, { minQty.value = it }, modifier = Modifier.weight(1f))
            DField(wt("mac_menu2_col_max"), maxQty.value, { maxQty.value = it }, modifier = Modifier.weight(1f))
            DField(wt("mac_menu2_col_shelf"), shelf.value, { shelf.value = it }, modifier = Modifier.weight(1f))
        }
    }
}

/** The costing method: the server's config names the methods and the one in use. */
@Composable
private fun CostMethodCard() {
    val scope = rememberCoroutineScope()
    val cfg = remember { mutableStateOf(JsonObject()) }
    LaunchedEffect(Unit) { (Api.get("panel/cost-method") as? ApiResult.Ok)?.let { cfg.value = obj(it.result) } }
    val methods = cfg.value.get("methods")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: return
    DCard(title = wt("cm_title")) {
        MSegmented(methods.map { it to wt("cm_$it") }, s(cfg.value, "method"), Modifier.width(480.dp)) { m ->
            scope.launch(block = MenuIngredientsCostMethodCardClosure2x2x1x1x1(m, cfg))
        }
    }
}
