package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject

// Read and write helpers for the menu products screen's state holders.

fun getLoadable(state: MutableState<Loadable<MenuData>>): Loadable<MenuData> = state.value

/**
 * The whole loadable is swapped in one assignment, so readers get either the old value or the new
 * one.
 */
fun setLoadable(state: MutableState<Loadable<MenuData>>, loadable: Loadable<MenuData>) { state.value = loadable }

private fun getTick(tick: MutableState<Int>): Int = tick.value

private fun setTick(tick: MutableState<Int>, value: Int) { tick.value = value }

/**
 * Bumps the counter so anything keyed on it sees a new value and runs again, even when no other
 * state changed. At Int.MAX_VALUE the increment wraps to Int.MIN_VALUE, which still counts as a
 * change.
 */
fun reload(tick: MutableState<Int>) { setTick(tick, getTick(tick) + 1) }

fun getSearch(search: MutableState<String>): String = search.value

fun setSearch(search: MutableState<String>, s: String) { search.value = s }

fun getCatFilter(catFilter: MutableState<String>): String = catFilter.value

fun setCatFilter(catFilter: MutableState<String>, s: String) { catFilter.value = s }

fun getLowOnly(lowOnly: MutableState<Boolean>): Boolean = lowOnly.value

fun setLowOnly(lowOnly: MutableState<Boolean>, z: Boolean) { lowOnly.value = z }

fun getSort(sort: MutableState<MSort>): MSort = sort.value

fun setSort(sort: MutableState<MSort>, value: MSort) { sort.value = value }

fun getSelection(selection: MutableState<Set<String>>): Set<String> = selection.value

/**
 * Readers only see a change when a new value is assigned here. Pass a new set, such as selection +
 * id, rather than altering the set already held.
 */
fun setSelection(selection: MutableState<Set<String>>, set: Set<String>) { selection.value = set }

private fun getFreshIds(freshIds: MutableState<List<String>>): List<String> = freshIds.value

private fun setFreshIds(freshIds: MutableState<List<String>>, list: List<String>) { freshIds.value = list }

private fun getEditor(editor: MutableState<MenuDraft>): MenuDraft = editor.value

fun setEditor(editor: MutableState<MenuDraft>, draft: MenuDraft) { editor.value = draft }

private fun getTechCard(techCard: MutableState<MItem>): MItem = techCard.value

fun setTechCard(techCard: MutableState<MItem>, item: MItem) { techCard.value = item }

private fun getMods(mods: MutableState<MItem>): MItem = mods.value

fun setMods(mods: MutableState<MItem>, item: MItem) { mods.value = item }

private fun getHistory(history: MutableState<MItem>): MItem = history.value

fun setHistory(history: MutableState<MItem>, item: MItem) { history.value = item }

private fun getAskDelete(askDelete: MutableState<MItem>): MItem = askDelete.value

fun setAskDelete(askDelete: MutableState<MItem>, item: MItem) { askDelete.value = item }

private fun getBulkDelete(bulkDelete: MutableState<Set<String>>): Set<String> = bulkDelete.value

/**
 * Same rule as the selection: assign a new set instead of changing the current one.
 */
fun setBulkDelete(bulkDelete: MutableState<Set<String>>, set: Set<String>) { bulkDelete.value = set }

private fun getImportRows(importRows: MutableState<List<Map<String, String>>>): List<Map<String, String>> = importRows.value

private fun setImportRows(importRows: MutableState<List<Map<String, String>>>, list: List<Map<String, String>>) { importRows.value = list }

private fun getImportResult(importResult: MutableState<JsonObject>): JsonObject = importResult.value

private fun setImportResult(importResult: MutableState<JsonObject>, jsonObject: JsonObject) { importResult.value = jsonObject }

private fun getImportBusy(importBusy: MutableState<Boolean>): Boolean = importBusy.value

private fun setImportBusy(importBusy: MutableState<Boolean>, z: Boolean) { importBusy.value = z }
