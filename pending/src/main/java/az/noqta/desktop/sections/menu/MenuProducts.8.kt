package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.d
import az.noqta.desktop.core.s
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file holds the last part of the menu products screen: the dialog and row callbacks of
// the screen, the products table's key and sort callbacks, the title cell's group label and
// the bulk bar's field and apply callbacks. Members used here but declared in the other parts:
// @Composable fun MenuProductsScreen(ctx: Ctx)
// @Composable fun RowScope.MCheckCell(on: Boolean, onChange: (Boolean) -> Unit)
// @Composable fun Small(t: String)
// @Composable fun TitleCell(m: MItem, groups: List<JsonObject>)
// @Composable fun BulkBar(count: Int, cats: List<MCat>, onCancel: () -> Unit, onApply: (String, Map<String, Any>, () -> Unit) -> Unit)
// fun reloadProducts(tick: MutableState<Int>)
// fun readFreshIds(freshIds: MutableState<List<String>>): List<String>
// fun writeFreshIds(freshIds: MutableState<List<String>>, list: List<String>)
// fun writeEditor(editor: MutableState<MenuDraft?>, draft: MenuDraft?)
// fun writeTechCard(techCard: MutableState<MItem?>, item: MItem?)
// fun writeMods(mods: MutableState<MItem?>, item: MItem?)
// fun writeAskDelete(askDelete: MutableState<MItem?>, item: MItem?)
// fun writeBulkDelete(bulkDelete: MutableState<Set<String>?>, set: Set<String>?)
// fun writeManageGroups(manageGroups: MutableState<Boolean>, z: Boolean)
// fun bulkOperation(scope: CoroutineScope, bid: Int, selection: MutableState<Set<String>>, tick: MutableState<Int>, action: String, ids: Set<String>, map: Map<String, Any>? = null, onDone: (() -> Unit)? = null): Job
// ProductsTable (by name only)

// Closes the group manager and reloads the list when something changed.
private fun closeManageGroups(manageGroups: MutableState<Boolean>, tick: MutableState<Int>, changed: Boolean) {
    writeManageGroups(manageGroups, false)
    if (changed) {
        reloadProducts(tick)
    }
}

// Puts a newly created product id in front of the highlighted ids.
private fun addFreshId(freshIds: MutableState<List<String>>, id: String) {
    // The newest id goes first, and earlier ids keep their order behind it.
    writeFreshIds(freshIds, listOf(id) + readFreshIds(freshIds))
}

private fun closeEditor(editor: MutableState<MenuDraft?>, tick: MutableState<Int>, saved: Boolean) {
    // The editor always closes; only a save reloads, so a cancel keeps the current list.
    writeEditor(editor, null)
    if (saved) {
        reloadProducts(tick)
    }
}

private fun closeTechCard(techCard: MutableState<MItem?>, tick: MutableState<Int>, changed: Boolean) {
    writeTechCard(techCard, null)
    if (changed) {
        reloadProducts(tick)
    }
}

private fun closeMods(mods: MutableState<MItem?>, tick: MutableState<Int>, saved: Boolean) {
    writeMods(mods, null)
    if (saved) {
        reloadProducts(tick)
    }
}

// Confirms the single-product delete dialog and removes the product in the background.
private fun confirmDelete(
    scope: CoroutineScope,
    askDelete: MutableState<MItem?>,
    m: MItem,
    selection: MutableState<Set<String>>,
    tick: MutableState<Int>,
) {
    // The dialog closes at once rather than waiting for the background work.
    writeAskDelete(askDelete, null)
    scope.launch {
        // The removed id leaves the selection before the reload, so the bulk bar does not count a
        // row that is gone.
        selection.value = selection.value - m.id
        reloadProducts(tick)
    }
}

// Confirms the bulk delete dialog and runs the "delete" bulk action on the chosen ids.
private fun confirmBulkDelete(
    ids: Set<String>,
    bulkDelete: MutableState<Set<String>?>,
    scope: CoroutineScope,
    bid: Int,
    selection: MutableState<Set<String>>,
    tick: MutableState<Int>,
) {
    // The dialog is cleared first; bulkOperation gets the selection and tick so it can update both
    // when it finishes.
    writeBulkDelete(bulkDelete, null)
    bulkOperation(scope, bid, selection, tick, "delete", ids)
}

// Row key of the products table.
private fun productKey(item: MItem): Any = item.id

// Sort keys 1..6 are sortable; the cost column (4) only while cost is visible.
private fun sortBy(costHidden: Boolean, onSort: (Int) -> Unit, key: Int) {
    // Keys outside 1..6, and key 4 while cost is hidden, are dropped without calling onSort.
    if (key in 1..6 && (!costHidden || key != 4)) {
        onSort(key)
    }
}

// "Name price" label of a modifier group row in the title cell.
private fun groupLabel(group: JsonObject): CharSequence =
    mPick(s(group, "name_az"), s(group, "name_en"), s(group, "name_ru")) + " " + cur(d(group, "price"))

private fun setBulkAction(action: MutableState<String>, text: String) {
    action.value = text
}

private fun setBulkValue(value: MutableState<String>, text: String) {
    value.value = text
}

private fun setBulkMode(mode: MutableState<String>, text: String) {
    mode.value = text
}

private fun setBulkRound(round: MutableState<String>, text: String) {
    round.value = text
}

private fun setBulkCategory(category: MutableState<String>, text: String) {
    category.value = text
}

private fun setBulkVat(vat: MutableState<String>, text: String) {
    vat.value = text
}

private fun setBulkDepartment(department: MutableState<String>, text: String) {
    department.value = text
}

// Builds the payload of the chosen bulk action and hands it to onApply; the bar stays busy
// until onApply calls back (a delete is confirmed elsewhere, so it never marks the bar busy).
private fun applyBulk(
    onApply: (String, Map<String, Any>, () -> Unit) -> Unit,
    action: MutableState<String>,
    value: MutableState<String>,
    mode: MutableState<String>,
    round: MutableState<String>,
    category: MutableState<String>,
    vat: MutableState<String>,
    department: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // An unknown action sends an empty map. A price that mNum cannot read is sent as an empty
    // string, not as zero.
    val p: Map<String, Any> = when (action.value) {
        "vat" -> mapOf("vat" to vat.value)
        "category" -> mapOf("category_id" to category.value)
        "price" -> mapOf(
            "value" to (mNum(value.value)?.let { mq(it, 2) } ?: ""),
            "mode" to mode.value,
            "round" to round.value,
        )
        "department" -> mapOf("department" to department.value)
        else -> emptyMap()
    }
    // The bar is busy only for actions applied right away; a delete waits for its confirm dialog,
    // so the bar is left usable.
    busy.value = action.value != "delete"
    // The callback is the only place busy is cleared, so an onApply that never calls it leaves the
    // bar busy.
    onApply(action.value, p) {
        busy.value = false
    }
}
