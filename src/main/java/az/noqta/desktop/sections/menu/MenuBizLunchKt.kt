/*
 * Shows a branch's business lunches as a page with an add button, an add/edit sheet and a delete
 * confirmation. A LaunchedEffect loads the lunch list, menu items and section data whenever the
 * branch id or a reload counter changes. All screen state lives in remembered MutableState
 * holders. Small read and write helpers only forward their .value, so changing a value recomposes
 * the readers. Saving or deleting a lunch bumps the counter, which reruns the load. The file also
 * holds matching accessors for the editor's fields: three language texts, price, mode, days,
 * from/to times and the active flag.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DPage
import kotlinx.coroutines.coroutineScope
import androidx.compose.runtime.MutableState
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.Loadable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and small helpers used by the lunch menu screens.

/** Business lunches of the branch: the section name, the list, the editor sheet and delete. */
@Composable
fun MenuBizLunchScreen(ctx: Ctx) {
    rememberMInfo()
    val bid = ctx.branchId
    val scope = rememberCoroutineScope()
    // Reload counter: it is a key of the LaunchedEffect below, so any change to its value cancels
    // the running load and starts a new one.
    val tick = remember { mutableStateOf(0) }
    // Starts as Loading and stays there until the load writes a result. With no valid branch
    // nothing ever replaces it.
    val state = remember { mutableStateOf<Loadable<List<Lunch>>>(Loadable.Loading) }
    val menu = remember { mutableStateOf<List<MItem>>(emptyList()) }
    // Null until the load fills it.
    val section = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val editing = remember { mutableStateOf<Lunch?>(null) }
    val adding = remember { mutableStateOf(false) }
    val askDelete = remember { mutableStateOf<Lunch?>(null) }
    // Restarts on a new branch id or tick. A branch id of zero or less skips loading entirely. The
    // closure receives the holders it must fill, so results reach the screen only through them.
    LaunchedEffect(bid, tick.value) {
        if (bid > 0) coroutineScope(MenuBizLunchMenuBizLunchScreenClosure1x1x1(bid, menu, state, section))
    }

    // The add button is disabled without a positive branch id, so the sheet cannot open for a
    // missing branch.
    DPage(wt("nav_menu_bizlunch"), actions = {
        DButton(wt("bl_add"), Icons.Outlined.Add, BtnKind.Primary, enabled = bid > 0) { writeAdding(adding, true) }
    }) {
        // Without a branch only the MNoBranch notice is drawn and the list is never composed.
        if (bid <= 0) { MNoBranch(); return@DPage }
        // The overload gets the editing and askDelete holders, so list rows can open the editor or
        // ask to delete.
        MenuBizLunchScreen(bid, tick, state, section, editing, askDelete)
    }

    // The sheet is shown while adding is true or editing holds a lunch. It gets the lunch being
    // edited, or null when adding. Both cancel and save clear both flags, so the sheet closes
    // either way and saving also triggers a reload.
    if (readAdding(adding) || readEditing(editing) != null) {
        LunchSheet(readEditing(editing), bid, readMenu(menu),
            onCancel = { writeAdding(adding, false); writeEditing(editing, null) },
            onSaved = { writeAdding(adding, false); writeEditing(editing, null); reload(tick) })
    }
    // The confirmation lives exactly as long as askDelete holds a lunch, and uses that lunch's
    // title as its text.
    readAskDelete(askDelete)?.let { l ->
        DConfirm(wt("menu_delete_confirm"), l.title, wt("menu_delete_btn"), danger = true,
            onDismiss = { writeAskDelete(askDelete, null) }, onConfirm = { onDeleteConfirmed(scope, askDelete, l, tick) })
    }
}

private fun readTick(tick: MutableState<Int>): Int {
    return tick.value
}

private fun writeTick(tick: MutableState<Int>, value: Int) {
    tick.value = value
}

internal fun readState(state: MutableState<Loadable<List<Lunch>>>): Loadable<List<Lunch>> {
    return state.value
}

internal fun writeState(state: MutableState<Loadable<List<Lunch>>>, loadable: Loadable<List<Lunch>>) {
    state.value = loadable
}

private fun readMenu(menu: MutableState<List<MItem>>): List<MItem> {
    return menu.value
}

internal fun writeMenu(menu: MutableState<List<MItem>>, list: List<MItem>) {
    menu.value = list
}

internal fun readSection(section: MutableState<Triple<String, String, String>>): Triple<String, String, String> {
    return section.value
}

internal fun writeSection(section: MutableState<Triple<String, String, String>>, triple: Triple<String, String, String>) {
    section.value = triple
}


private fun readEditing(editing: MutableState<Lunch?>): Lunch? {
    return editing.value
}

internal fun writeEditing(editing: MutableState<Lunch?>, lunch: Lunch?) {
    editing.value = lunch
}

private fun readAdding(adding: MutableState<Boolean>): Boolean {
    return adding.value
}

private fun writeAdding(adding: MutableState<Boolean>, value: Boolean) {
    adding.value = value
}

private fun readAskDelete(askDelete: MutableState<Lunch?>): Lunch? {
    return askDelete.value
}

internal fun writeAskDelete(askDelete: MutableState<Lunch?>, lunch: Lunch?) {
    askDelete.value = lunch
}

// Closes the delete confirmation and removes the lunch in the background.
private fun onDeleteConfirmed(
    scope: CoroutineScope,
    askDelete: MutableState<Lunch?>,
    l: Lunch,
    tick: MutableState<Int>
) {
    // Cleared before launching so the dialog closes at once instead of waiting for the server.
    writeAskDelete(askDelete, null)
    // deleteLunch reloads the list once the server has removed it.
    scope.launch {
        deleteLunch(l, tick)
    }
}

/**
 * Accessors for single-language text holders. Reads are internal and writes private to this file.
 */
internal fun readAz(az: MutableState<String>): String {
    return az.value
}

private fun writeAz(az: MutableState<String>, value: String) {
    az.value = value
}

internal fun readRu(ru: MutableState<String>): String {
    return ru.value
}

private fun writeRu(ru: MutableState<String>, value: String) {
    ru.value = value
}

internal fun readEn(en: MutableState<String>): String {
    return en.value
}

private fun writeEn(en: MutableState<String>, value: String) {
    en.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

internal fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/**
 * The Sheet accessors below each wrap one editor field holder and behave the same as the plain
 * ones above.
 */
private fun readSheetAz(az: MutableState<String>): String {
    return az.value
}

private fun writeSheetAz(az: MutableState<String>, value: String) {
    az.value = value
}

private fun readSheetEn(en: MutableState<String>): String {
    return en.value
}

private fun writeSheetEn(en: MutableState<String>, value: String) {
    en.value = value
}

private fun readSheetRu(ru: MutableState<String>): String {
    return ru.value
}

private fun writeSheetRu(ru: MutableState<String>, value: String) {
    ru.value = value
}

private fun readSheetPrice(price: MutableState<String>): String {
    return price.value
}

private fun writeSheetPrice(price: MutableState<String>, value: String) {
    price.value = value
}

/**
 * The only Sheet reader visible outside this file.
 */
internal fun readSheetMode(mode: MutableState<String>): String {
    return mode.value
}

private fun writeSheetMode(mode: MutableState<String>, value: String) {
    mode.value = value
}

/**
 * Days are kept as a list of Int. Writing replaces the whole list, since only a new value assigned
 * to the holder is seen as a change.
 */
private fun readSheetDays(days: MutableState<List<Int>>): List<Int> {
    return days.value
}

private fun writeSheetDays(days: MutableState<List<Int>>, list: List<Int>) {
    days.value = list
}

private fun readSheetFrom(from: MutableState<String>): String {
    return from.value
}

private fun writeSheetFrom(from: MutableState<String>, value: String) {
    from.value = value
}

private fun readSheetTo(to: MutableState<String>): String {
    return to.value
}

private fun writeSheetTo(to: MutableState<String>, value: String) {
    to.value = value
}

/**
 * The active flag of the lunch being edited.
 */
private fun readSheetActive(active: MutableState<Boolean>): Boolean {
    return active.value
}

private fun writeSheetActive(active: MutableState<Boolean>, value: Boolean) {
    active.value = value
}
